/*
 * Turns the activity's display metrics into a screen width in density-independent pixels.
 */
package pt.tous.tousfuncionarios.classes.utils;

import android.app.Activity;
import android.util.DisplayMetrics;

/**
 * Medidas do ecrã da activity.
 */
public class ScreenUtils {

    private final Activity activity;

    public ScreenUtils(Activity activity) {
        this.activity = activity;
    }

    /** Largura do ecrã em dp. */
    public float getWidthDp() {
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        // For example, 1080 pixels at density 3.0 gives 360 dp.
        return metrics.widthPixels / metrics.density;
    }
}
