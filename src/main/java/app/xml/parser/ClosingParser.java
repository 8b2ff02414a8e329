/*
 * Turns an XML string into a list of Cancellation objects in one forward pass of an XmlPullParser.
 * An "encerramento" start tag creates a Cancellation and appends it at once, so later text events
 * fill the object appended last. Text inside Id_Encerramento and DataEncerramento sets its id and
 * date. currentTag holds the element whose text is expected and is cleared on every end tag, while
 * isInsideChild limits field assignment to text inside an "encerramento" element.
 */
package app.xml.parser;

import android.util.Log;

import app.models.Cancellation;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

import pt.tous.tousfuncionarios.classes.utils.AppHelper;

/**
 * Classe com o método de parse do XML de encerramentos.
 */
public class ClosingParser {

    // A mesma lógica aplicada à classe EventParser vai ser aqui aplicada.
    public ArrayList<Cancellation> parseClosings(String xml) {

        // Returns one Cancellation per "encerramento" in document order, or an empty list if there
        // are none. Returns null for a null xml or a caught parse error.
        if (xml == null) {
            return null;
        }

        try {

            final ArrayList<Cancellation> model = new ArrayList<>();
            Cancellation cancellation = null;

            final XmlPullParser xpp = XmlPullParserFactory.newInstance().newPullParser();
            xpp.setInput(new StringReader(xml));

            // Starts empty so that text before the first start tag matches no case.
            String currentTag = "";
            boolean isInsideChild = false;

            int event = xpp.getEventType();
            while (event != XmlPullParser.END_DOCUMENT) {
                switch (event) {
                    case XmlPullParser.START_TAG:
                        currentTag = xpp.getName();
                        if (currentTag.equals("encerramento")) {
                            isInsideChild = true;
                            cancellation = new Cancellation();
                            // Appended before its fields are parsed, so the list keeps document
                            // order and an "encerramento" with no children still yields a
                            // Cancellation with unset fields.
                            model.add(cancellation);
                        }
                        break;
                    case XmlPullParser.TEXT:
                        if (isInsideChild) {
                            final int tag;
                            switch (currentTag) {
                                case "Id_Encerramento":
                                    tag = 0;
                                    break;
                                case "DataEncerramento":
                                    tag = 1;
                                    break;
                                default:
                                    tag = -1;
                                    break;
                            }
                            switch (tag) {
                                case 0:
                                    // Integer.parseInt throws NumberFormatException on empty,
                                    // decimal or padded text such as " 5". That exception is not
                                    // in the catch list, so it propagates out of this method
                                    // instead of returning null.
                                    cancellation.setClosingId(Integer.parseInt(xpp.getText()));
                                    break;
                                case 1:
                                    cancellation.setClosingDate(xpp.getText());
                                    break;
                            }
                        }
                        break;
                    case XmlPullParser.END_TAG:
                        if (xpp.getName().equals("encerramento")) {
                            isInsideChild = false;
                        }
                        // Clearing here means the whitespace after </Id_Encerramento> arrives with
                        // an empty currentTag and falls to case -1, rather than being parsed as
                        // the id a second time.
                        currentTag = "";
                        break;
                }
                event = xpp.next();
            }
            return model;

        } catch (IOException | XmlPullParserException e) {
            Log.e("ParserError", AppHelper.getInstance().getStackTraceString(e));
        }
        return null;
    }
}
