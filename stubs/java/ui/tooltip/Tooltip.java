/*
 * Stand-in for the tooltip library the app uses, in the package the code names (ui.tooltip).
 * That library is not served by Maven Central here, so this small PopupWindow does its work: a
 * text bubble shown beside (below, or above when there is no room) an anchor view. Only the
 * members the app calls.
 */
package ui.tooltip;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

public final class Tooltip {

    /** Called when the tooltip itself is tapped. */
    public interface OnClickListener {
        void onClick(Tooltip tooltip);
    }

    private final View anchor;
    private final PopupWindow popup;

    private Tooltip(Builder builder) {
        anchor = builder.anchor;
        Context context = anchor.getContext();

        TextView content = new TextView(context);
        int padding = dp(context, 8);
        content.setPadding(padding + padding / 2, padding, padding + padding / 2, padding);
        content.setText(builder.text);
        content.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        int textColor = builder.textColor != null ? builder.textColor
                : (isLight(builder.color) ? Color.BLACK : Color.WHITE);
        content.setTextColor(textColor);
        GradientDrawable background = new GradientDrawable();
        background.setColor(builder.color);
        background.setCornerRadius(dp(context, 6));
        background.setStroke(1, Color.argb(60, 0, 0, 0));
        content.setBackground(background);

        popup = new PopupWindow(content, ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, false);
        // A background is needed for outside touches to reach the popup
        popup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        popup.setOutsideTouchable(builder.dismissOnOutsideTouch);
        popup.setClippingEnabled(true);

        final OnClickListener listener = builder.onClickListener;
        final boolean dismissOnInsideTouch = builder.dismissOnInsideTouch;
        content.setOnClickListener(v -> {
            if (listener != null) listener.onClick(this);
            if (dismissOnInsideTouch) dismiss();
        });
    }

    /** Shows the tooltip below the anchor (above it when there is no room), centred on it. */
    public void show() {
        if (popup.isShowing() || anchor.getWindowToken() == null) return;
        View content = popup.getContentView();
        int maxWidth = anchor.getResources().getDisplayMetrics().widthPixels - dp(anchor.getContext(), 32);
        content.measure(View.MeasureSpec.makeMeasureSpec(maxWidth, View.MeasureSpec.AT_MOST),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        int xOff = (anchor.getWidth() - content.getMeasuredWidth()) / 2;
        popup.showAsDropDown(anchor, xOff, 0);
    }

    public boolean isShowing() {
        return popup.isShowing();
    }

    public void dismiss() {
        if (popup.isShowing()) popup.dismiss();
    }

    private static boolean isLight(int color) {
        return (0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color)) > 160;
    }

    private static int dp(Context context, int dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    public static final class Builder {
        private final View anchor;
        private CharSequence text = "";
        private int color = Color.DKGRAY;
        private Integer textColor;
        private boolean dismissOnOutsideTouch;
        private boolean dismissOnInsideTouch;
        private OnClickListener onClickListener;

        public Builder(View anchor) {
            this.anchor = anchor;
        }

        /** Dismiss when the user touches outside the tooltip. */
        public Builder setDismissOnOutsideTouch(boolean dismiss) {
            dismissOnOutsideTouch = dismiss;
            return this;
        }

        /** Dismiss when the user taps the tooltip (after the click listener runs). */
        public Builder setDismissOnInsideTouch(boolean dismiss) {
            dismissOnInsideTouch = dismiss;
            return this;
        }

        /** Background colour of the bubble. */
        public Builder setColor(int color) {
            this.color = color;
            return this;
        }

        public Builder setTextColor(int color) {
            textColor = color;
            return this;
        }

        public Builder setText(String text) {
            this.text = text;
            return this;
        }

        public Builder setText(int resId) {
            this.text = anchor.getContext().getString(resId);
            return this;
        }

        public Builder setOnClickListener(OnClickListener listener) {
            onClickListener = listener;
            return this;
        }

        /** Makes the tooltip without showing it. */
        public Tooltip build() {
            return new Tooltip(this);
        }

        /** Makes the tooltip and shows it. */
        public Tooltip show() {
            Tooltip tooltip = build();
            tooltip.show();
            return tooltip;
        }
    }
}
