/*
 * Turns an XML string into Contact objects, one per <utilizador> element, using the same
 * pull-parser pattern as PromocaoParser. Known child tags set fields on the most recently created
 * Contact. A null input, or a parser or I/O error, logs and returns null. A NumberFormatException
 * from a numeric field isn't caught here, so it reaches the caller instead of producing null.
 */
package app.xml.parser;

import android.util.Log;

import app.models.Contact;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

import pt.tous.tousfuncionarios.classes.utils.AppHelper;

public class UtilizadorParser {

    public ArrayList<Contact> parseUsers(String data) {
        if (data != null) {
            try {

                ArrayList<Contact> contacts = new ArrayList<>();
                XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
                parser.setInput(new StringReader(data));

                // Reset to "" at each end tag so whitespace between elements matches no case.
                String currentTag = "";
                // Text is only read while inside a <utilizador> element
                boolean ignoreTag = true;
                Contact contact = null;

                int event = parser.getEventType();
                while (event != XmlPullParser.END_DOCUMENT) {
                    switch (event) {

                        case XmlPullParser.START_TAG:
                            currentTag = parser.getName();
                            // Each Contact is added to the list when it is created, so the setters
                            // fill in the listed object.
                            if (currentTag.equals("utilizador")) {
                                contact = new Contact();
                                contacts.add(contact);
                                ignoreTag = false;
                            }
                            break;

                        case XmlPullParser.END_TAG:
                            if (parser.getName().equals("utilizador")) {
                                ignoreTag = true;
                            }
                            currentTag = "";
                            break;

                        case XmlPullParser.TEXT:

                            if (ignoreTag)
                                break;

                            switch (currentTag) {
                                case "Id_Utilizador":
                                    // Id_Utilizador, Ideologia and Intolerancia go through
                                    // Integer.parseInt; empty or non-numeric text throws past the
                                    // catch below.
                                    contact.setUserId(Integer.parseInt(parser.getText()));
                                    break;

                                case "FotoPerfil":
                                    contact.setProfilePhoto(parser.getText());
                                    break;

                                case "DataAtualizacao":
                                    contact.setUpdateDate(parser.getText());
                                    break;

                                case "Nome":
                                    contact.setName(parser.getText());
                                    break;

                                case "Contato":
                                    contact.setContact(parser.getText());
                                    break;

                                case "Ideologia":
                                    contact.setIdeology(Integer.parseInt(parser.getText()));
                                    break;

                                case "Intolerancia":
                                    contact.setIntolerance(Integer.parseInt(parser.getText()));
                                    break;
                            }
                            break;
                    }

                    event = parser.next();
                }

                return contacts;

            } catch (XmlPullParserException | IOException e) {
                Log.e("ParserError", AppHelper.getInstance().getStackTraceString(e));
            }
        }
        return null;
    }
}
