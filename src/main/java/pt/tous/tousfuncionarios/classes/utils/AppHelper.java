/*
 * Gathers app-wide helpers: turning a stack trace into text, parsing service dates, the fixed
 * amenity list and its icons, fragment transactions, a sound-and-vibration alert, grid column
 * counts, MIME types by extension and a Portuguese tax-number check. Instance methods go through
 * one shared instance created on the first getInstance call, while notifyUser and getColumnCount
 * are static. The icon keys in getAmenities are the same keys getIconResource maps to drawables.
 */
package pt.tous.tousfuncionarios.classes.utils;

import android.app.Activity;
import android.content.Context;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.os.Vibrator;
import android.util.DisplayMetrics;
import android.webkit.MimeTypeMap;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

import app.models.Comodidade;
import pt.tous.tousfuncionarios.R;

/**
 * Helpers shared by the app's screens, parsers and services.
 */
public class AppHelper {

    private static AppHelper instance;

    public static AppHelper getInstance() {
        if (instance == null) {
            // Created on the first call and then shared by every caller.
            instance = new AppHelper();
        }
        return instance;
    }

    public String getStackTraceString(Exception e) {
        StringWriter writer = new StringWriter();
        // Prints the trace, causes included, into an in-memory writer so it can be logged as one
        // string.
        e.printStackTrace(new PrintWriter(writer));
        return writer.toString();
    }

    // A date as the service writes it (yyyy-MM-dd'T'HH:mm:ss, with or without zone), in milliseconds; 0 when absent
    public long parseTimestamp(String date) {
        if (date == null) {
            return 0;
        }
        // Order matters: parse(String) stops at the end of a matching pattern and ignores extra
        // text. The zoned pattern must therefore come first, or the unzoned one would drop the
        // zone, and the date-only pattern comes last because it would accept the longer forms and
        // lose the time. Strings without a zone are read in the device's time zone.
        String[] formats = {"yyyy-MM-dd'T'HH:mm:ssZ", "yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd"};
        for (String format : formats) {
            try {
                return new SimpleDateFormat(format, Locale.US).parse(date).getTime();
            } catch (ParseException ignored) {
            }
        }
        // Text that matches none of the forms gives 0, the same as null.
        return 0;
    }

    // The amenities a partner can offer; the service names them by these ids
    public ArrayList<Comodidade> getAmenities() {
        ArrayList<Comodidade> amenities = new ArrayList<>();
        // The first value is the id the service uses and the third is the icon key matched in
        // getIconResource.
        amenities.add(new Comodidade(1, "Wi-Fi", "wifi"));
        amenities.add(new Comodidade(2, "Estacionamento", "estacionamento"));
        amenities.add(new Comodidade(3, "Esplanada", "esplanada"));
        amenities.add(new Comodidade(4, "Acesso a deficientes", "acessibilidade"));
        amenities.add(new Comodidade(5, "Multibanco", "multibanco"));
        amenities.add(new Comodidade(6, "Ar condicionado", "ar_condicionado"));
        return amenities;
    }

    // Shows the fragment over the current one in the container
    public void addFragment(FragmentManager fragmentManager, Fragment fragment, int containerId, String tag, boolean addToBackStack) {
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        // add keeps the current fragment under the new one; tag names both the fragment and its
        // back-stack entry, so Back removes it only when it was added to the back stack.
        transaction.add(containerId, fragment, tag);
        if (addToBackStack) {
            transaction.addToBackStack(tag);
        }
        // commit schedules the transaction to run later on the main thread rather than before this
        // returns.
        transaction.commit();
    }

    // Shows the fragment in place of the one in the container
    public void replaceFragment(FragmentManager fragmentManager, Fragment fragment, int containerId, String tag, boolean addToBackStack) {
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        // replace removes the fragments already in the container; with the back stack, Back
        // restores them.
        transaction.replace(containerId, fragment, tag);
        if (addToBackStack) {
            transaction.addToBackStack(tag);
        }
        transaction.commit();
    }

    // Calls the employee's attention to something new: the notification sound and a vibration
    public static void notifyUser(Activity activity) {
        Ringtone ringtone = RingtoneManager.getRingtone(activity, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
        if (ringtone != null) {
            ringtone.play();
        }
        Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
        if (vibrator != null) {
            // Vibrates for 500 milliseconds; each part is skipped when the system has no ringtone
            // or no vibrator service.
            vibrator.vibrate(500);
        }
    }

    // How many columns of the given width (dp) fit across the screen
    public static int getColumnCount(Context context, int columnWidthDp) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // The screen width in dp is divided by the column width, rounded down and kept at least 1;
        // for example 1080 px at density 2.625 is about 411 dp, which fits 2 columns of 150 dp.
        return Math.max(1, (int) (metrics.widthPixels / metrics.density / columnWidthDp));
    }

    public String getMimeType(String path) {
        String extension = MimeTypeMap.getFileExtensionFromUrl(path);
        String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        // An unknown or missing extension falls back to image/jpeg, so every path gets a type.
        return type != null ? type : "image/jpeg";
    }

    // Portuguese tax number: nine digits, the last a check digit (mod 11)
    public boolean isValidNif(String nif) {
        // Anything other than exactly nine digits, null included, is rejected before the sum.
        if (nif == null || !nif.matches("[0-9]{9}")) {
            return false;
        }
        int sum = 0;
        for (int i = 0; i < 8; i++) {
            // The weights run from 9 down to 2 over the first eight digits; for example 123456789
            // gives 9+16+21+24+25+24+21+16 = 156.
            sum += (nif.charAt(i) - '0') * (9 - i);
        }
        // 156 % 11 is 2, so check is 9 and matches the last digit 9. A remainder of 0 or 1 gives
        // 11 or 10, and both count as 0.
        int check = 11 - sum % 11;
        return (check >= 10 ? 0 : check) == nif.charAt(8) - '0';
    }

    // The bundled icon of an amenity (Comodidade.getIcon)
    public int getIconResource(String icon) {
        switch (icon) {
            case "wifi":
                return R.drawable.ic_comodidade_wifi;
            case "estacionamento":
                return R.drawable.ic_comodidade_estacionamento;
            case "esplanada":
                return R.drawable.ic_comodidade_esplanada;
            case "acessibilidade":
                return R.drawable.ic_comodidade_acessibilidade;
            case "multibanco":
                return R.drawable.ic_comodidade_multibanco;
            // Any other key, "ar_condicionado" included, gets the air-conditioning icon.
            default:
                return R.drawable.ic_comodidade_ar_condicionado;
        }
    }

    // The bundled icon shown for an article whose image is "Imagem"
    public int getCuisineIcon(String icon) {
        return R.drawable.ic_garrafa_sem_rotulo;
    }
}
