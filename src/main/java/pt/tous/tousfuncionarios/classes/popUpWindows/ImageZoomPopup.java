/*
 * Shows a remote image full-screen in a zoomable PhotoView inside a PopupWindow, with a close icon
 * and an optional load button whose tap goes back to the caller's ItemClickListener. Glide loads
 * the image with a signature built from the lastModified timestamp, so a changed timestamp gives a
 * new cache key and the image is fetched again. Each show call sets the popup field, and dismiss
 * and the close icon then read it.
 */
package pt.tous.tousfuncionarios.classes.popUpWindows;

import android.content.Context;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.signature.MediaStoreSignature;
import com.github.chrisbanes.photoview.PhotoView;

import app.listeners.ItemClickListener;

import pt.tous.tousfuncionarios.R;
import pt.tous.tousfuncionarios.classes.utils.AppHelper;

public class ImageZoomPopup {

    /**
     * Null until show has built a window; dismiss checks for this, so it can be called before any
     * show.
     */
    private PopupWindow popup;

    public void dismiss() {
        if(popup != null) popup.dismiss();
    }

    public void show(final View view, Context c, ItemClickListener listener,
                     String imageUrl, String lastModified, boolean loadImage) {

        LayoutInflater inflater = (LayoutInflater) c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        if(inflater != null) {
            final View popupView = inflater.inflate(R.layout.popup_zoom_imagem,
                    (ViewGroup) view.getParent(), false);

            // The lambda reads popup only when tapped, and by then the assignment further down has
            // already run.
            popupView.findViewById(R.id.ivClosePopUpPagamento)
                    .setOnClickListener(v -> popup.dismiss());

            PhotoView image = popupView.findViewById(R.id.pvImagem);

            try {
                // Any exception thrown while starting the load is only logged, so the popup still
                // opens with an empty image view.
                Glide.with(c).load(imageUrl)
                        .apply(new RequestOptions().signature(new MediaStoreSignature("image/png",
                                AppHelper.getInstance().parseTimestamp(lastModified), 0))).into(image);
            }catch(Exception e){
                Log.e("GlideError", AppHelper.getInstance().getStackTraceString(e));
            }

            // When loadImage is false the button stays visible, and a tap reports the whole popup
            // view with position 0 to the listener.
            if(loadImage) popupView.findViewById(R.id.btnCarregarImagem).setVisibility(View.GONE);
            else {
                popupView.findViewById(R.id.btnCarregarImagem).setVisibility(View.VISIBLE);
                popupView.findViewById(R.id.btnCarregarImagem)
                        .setOnClickListener(v -> listener.onItemClick(popupView, 0));
            }

            // create the popup window
            int width = LinearLayout.LayoutParams.MATCH_PARENT;
            int height = LinearLayout.LayoutParams.MATCH_PARENT;
            boolean focusable = true; // lets taps outside the popup also dismiss it
            popup = new PopupWindow(popupView, width, height, focusable);

            popup.setAnimationStyle(android.R.style.Animation_InputMethod);

            // show the popup window
            // which view you pass in doesn't matter, it is only used for the window token
            popup.showAtLocation(view, Gravity.FILL, 0, 0);
        }

    }
}
