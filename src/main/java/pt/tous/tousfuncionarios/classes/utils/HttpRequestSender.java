/*
 * Posts a request package's query string to its URI with HttpURLConnection and returns the reply
 * as text. It blocks until the whole reply is read, so callers must run it off the main thread. An
 * error status or any exception is logged and yields null, and the connection is disconnected in
 * finally on every path.
 */
package pt.tous.tousfuncionarios.classes.utils;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Sends a request on the calling thread and returns the reply's body, or null when it fails.
 */
public class HttpRequestSender {

    public static String sendRequest(RequestPackage requestPackage, Context context) {
        HttpURLConnection urlConnection = null;
        try {
            urlConnection = (HttpURLConnection) new URL(requestPackage.getUri()).openConnection();
            urlConnection.setRequestMethod("POST");
            urlConnection.setDoOutput(true);

            OutputStreamWriter writer = new OutputStreamWriter(urlConnection.getOutputStream(), "UTF-8");
            writer.write(requestPackage.buildQueryString());
            // Writes the result of buildQueryString as UTF-8; flushing pushes the buffered text
            // out before getResponseCode completes the exchange.
            writer.flush();

            // Codes from 400 up return null without reading the body.
            if (urlConnection.getResponseCode() >= HttpURLConnection.HTTP_BAD_REQUEST) {
                Log.e("ErroConeccao", urlConnection.getResponseCode() + ": " + requestPackage.getUri());
                return null;
            }

            StringBuilder result = new StringBuilder();
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream(), "UTF-8"))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    // Each line gets a trailing "\n", so a non-empty result ends with a newline
                    // and CRLF line endings become LF.
                    result.append(line).append("\n");
                }
            }
            return result.toString();
        } catch (Exception e) {
            Log.e("ErroConeccao", AppHelper.getInstance().getStackTraceString(e));
            return null;
        } finally {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
    }
}
