package pt.tous.tousfuncionarios.classes.utils;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

import app.models.Comodidade;

/**
 * Helpers shared by the app's screens, parsers and services.
 */
public class AppHelper {

    private static AppHelper instance;

    public static AppHelper getInstance() {
        if (instance == null) {
            instance = new AppHelper();
        }
        return instance;
    }

    public String getStackTraceString(Exception e) {
        StringWriter writer = new StringWriter();
        e.printStackTrace(new PrintWriter(writer));
        return writer.toString();
    }

    public String formatException(Exception e) {
        return getStackTraceString(e);
    }

    // A date as the service writes it (yyyy-MM-dd'T'HH:mm:ss, with or without zone), in milliseconds; 0 when absent
    public long parseTimestamp(String date) {
        if (date == null) {
            return 0;
        }
        String[] formats = {"yyyy-MM-dd'T'HH:mm:ssZ", "yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd"};
        for (String format : formats) {
            try {
                return new SimpleDateFormat(format, Locale.US).parse(date).getTime();
            } catch (ParseException ignored) {
            }
        }
        return 0;
    }

    // The amenities a partner can offer; the service names them by these ids
    public ArrayList<Comodidade> getAmenities() {
        ArrayList<Comodidade> amenities = new ArrayList<>();
        amenities.add(new Comodidade(1, "Wi-Fi", "wifi"));
        amenities.add(new Comodidade(2, "Estacionamento", "estacionamento"));
        amenities.add(new Comodidade(3, "Esplanada", "esplanada"));
        amenities.add(new Comodidade(4, "Acesso a deficientes", "acessibilidade"));
        amenities.add(new Comodidade(5, "Multibanco", "multibanco"));
        amenities.add(new Comodidade(6, "Ar condicionado", "ar_condicionado"));
        return amenities;
    }
}
