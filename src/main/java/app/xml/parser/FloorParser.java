/*
 * Turns an XML string into a list of Floor objects with a single forward pass of an XmlPullParser.
 * Each "piso" start tag creates and appends a new Floor. While that element is open, the text of
 * its "Id_Piso" and "Nome_Piso" children fills in the most recently added one.
 */
package app.xml.parser;

import android.util.Log;

import app.models.Floor;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

import pt.tous.tousfuncionarios.classes.utils.AppHelper;

/**
 * Holds no state; each call keeps its flags in locals, so one instance can parse several documents
 * in turn.
 */
public class FloorParser {

    public FloorParser() {
    }

    /**
     * Returns null for null xml or on XmlPullParserException or IOException, and an empty list
     * when no "piso" appears.
     */
    public ArrayList<Floor> parseFloors(String xml) {

        // piso is true from a "piso" start tag to its end tag; matching field text outside it is
        // ignored.
        boolean piso = false;
        Floor floor = null;
        // currentParam holds the last opened tag name and is cleared on every end tag, so
        // whitespace between tags is never matched to a field.
        String currentParam = "";
        int eventType;

        if (xml != null) {
            try {

                ArrayList<Floor> floors = new ArrayList<>();

                XmlPullParserFactory pullParserFactory = XmlPullParserFactory.newInstance();
                XmlPullParser parser = pullParserFactory.newPullParser();
                parser.setInput(new StringReader(xml));

                eventType = parser.getEventType();

                while (eventType != XmlPullParser.END_DOCUMENT) {

                    switch (eventType) {
                        case XmlPullParser.START_TAG:
                            currentParam = parser.getName();
                            if (currentParam.equals("piso")) {
                                floor = new Floor();
                                floors.add(floor);
                                piso = true;
                            }
                            break;

                        case XmlPullParser.TEXT:
                            if (piso) {
                                switch (currentParam) {
                                    case "Id_Piso":
                                        // For <piso><Id_Piso>3</Id_Piso></piso> this stores 3;
                                        // non-integer text throws NumberFormatException, which the
                                        // catch below does not handle, so it reaches the caller.
                                        floor.setIdPiso(Integer.parseInt(parser.getText()));
                                        break;
                                    case "Nome_Piso":
                                        floor.setNomePiso(parser.getText());
                                        break;
                                }
                            }
                            break;

                        case XmlPullParser.END_TAG:
                            if (parser.getName().equals("piso")) {
                                piso = false;
                            }
                            currentParam = "";
                            break;
                    }

                    eventType = parser.next();
                }

                return floors;

            } catch (XmlPullParserException | IOException e) {
                Log.e("ParserError", AppHelper.getInstance().getStackTraceString(e));
                return null;
            }
        } else
            return null;
    }
}
