/*
 * Keeps one reusable full-screen, non-focusable popup and shows it only once its anchor view has a
 * window, because show may be called before the screen is attached. show bumps a session counter,
 * resets the content and posts showNow to the view's queue. dismissWhenReady posts its dismissal
 * to the same queue, so a pending show runs first, and the session check drops the dismissal if a
 * newer show came in between. dismiss closes at once and cancels a pending show through
 * showPending.
 */
package pt.tous.tousfuncionarios.classes.popUpWindows;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;

import pt.tous.tousfuncionarios.R;

/**
 * Popup de carregamento sobre o ecrã inteiro: uma mensagem com um círculo de progresso
 * (modo 0) ou com uma barra de progresso (modo 1, ver setMaxProgress/setProgress).
 */
public class ProgressPopup {

    private PopupWindow popup;
    private ProgressBar circularBar;
    private ProgressBar horizontalBar;
    private TextView messageText;
    private View anchor;
    /**
     * True from the moment showNow is posted until it runs or dismiss clears it; it stops a second
     * post for the same view.
     */
    private boolean showPending = false;
    // Cada show() começa uma nova sessão; um dismissWhenReady() só fecha a sua
    private int session = 0;

    /**
     * Mostra o popup (ou atualiza-o, se já estiver visível).
     *
     * @param view    vista do ecrã onde o popup é mostrado (basta estar na janela)
     * @param mode    0: círculo de progresso; 1: barra de progresso (máximo 100 até setMaxProgress)
     * @param message texto a mostrar
     */
    public void show(Context context, View view, int mode, String message) {
        if (context == null || view == null) return;

        if (popup == null) {
            // The parent only supplies layout params for inflation; a view with no ViewGroup
            // parent inflates without one.
            ViewGroup parent = view.getParent() instanceof ViewGroup ? (ViewGroup) view.getParent() : null;
            View popupView = LayoutInflater.from(context).inflate(R.layout.popup_progresso, parent, false);
            circularBar = popupView.findViewById(R.id.pbProgressoCircular);
            horizontalBar = popupView.findViewById(R.id.pbProgressoHorizontal);
            messageText = popupView.findViewById(R.id.tvProgressoMensagem);
            popup = new PopupWindow(popupView, ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT, false);
        }

        session++;
        // Any mode other than 1 shows the circle.
        circularBar.setVisibility(mode == 1 ? View.GONE : View.VISIBLE);
        horizontalBar.setVisibility(mode == 1 ? View.VISIBLE : View.GONE);
        // Every show resets the bar to 0 out of 100, so setMaxProgress must be called after show.
        horizontalBar.setMax(100);
        horizontalBar.setProgress(0);
        messageText.setText(message);

        // A visible popup is only updated. A repeated show on the same view while one is already
        // posted does not post again, but a different view posts again and becomes the anchor.
        if (!popup.isShowing() && !(showPending && anchor == view)) {
            anchor = view;
            showPending = true;
            // A vista pode ainda não estar na janela (ex.: onCreateView): mostra quando estiver
            view.post(this::showNow);
        }
    }

    private void showNow() {
        if (!showPending) return;
        showPending = false;
        // If the view has no window token yet, or no longer has one, the show is dropped and not
        // retried.
        if (popup.isShowing() || anchor.getWindowToken() == null) return;
        try {
            popup.showAtLocation(anchor, Gravity.CENTER, 0, 0);
        } catch (RuntimeException e) {
            // A janela já não existe (ecrã fechado entretanto)
        }
    }

    public void setMaxProgress(int max) {
        if (horizontalBar != null) horizontalBar.setMax(max);
    }

    public void setProgress(int progress) {
        if (horizontalBar != null) horizontalBar.setProgress(progress);
    }

    /**
     * Fecha o popup depois de ele ter sido mostrado e de o último progresso ter sido desenhado
     * (um show() ainda pendente corre primeiro). Um show() feito entretanto mantém-no aberto.
     */
    public void dismissWhenReady() {
        if (popup == null || anchor == null) return;
        // For example, show makes session 3 and this call captures 3; if show runs again before
        // the posted task, session becomes 4 and the popup stays open.
        final int current = session;
        anchor.post(() -> {
            if (current == session) dismiss();
        });
    }

    /** Fecha o popup já (e cancela um show() pendente). */
    public void dismiss() {
        // Clearing the flag makes an already-posted showNow return without showing.
        showPending = false;
        if (popup != null && popup.isShowing()) {
            try {
                popup.dismiss();
            } catch (RuntimeException e) {
                // A janela já não existe (ecrã fechado entretanto)
            }
        }
    }
}
