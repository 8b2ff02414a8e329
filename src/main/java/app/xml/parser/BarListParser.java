/*
 * Reads bar elements with an XmlPullParser and fills one BarListItem per bar from the text of its
 * child elements. It tracks the last start-tag name and whether the cursor is inside a bar. Each
 * item joins the list as soon as its start tag is seen, and later text events complete it.
 */
package app.xml.parser;

import android.util.Log;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

import app.models.BarListItem;
import pt.tous.tousfuncionarios.classes.utils.AppHelper;

/**
 * Turns bar elements into BarListItem objects. Returns an empty list when there are none, and null on
 * null input or a parse error.
 */
public class BarListParser {

    /**
     * Tag names are matched exactly and case-sensitively. Integer fields use Integer.parseInt, so
     * non-numeric text raises NumberFormatException, which the catch clause does not cover.
     */
    public ArrayList<BarListItem> parse(String xmlResposta) {

        if (xmlResposta != null) {
            try {
                String getNome = ""; 							// Nó que se encontra o XML
                // Set by a bar start tag and cleared by its end tag. Child text outside a bar is
                // dropped.
                boolean isBar = false;
                ArrayList<BarListItem> barList = new ArrayList<>(); 	// Listagem que irá ser devolvida
                BarListItem bar = null;

                // Obtenção do parser
                XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
                XmlPullParser parser = factory.newPullParser();
                parser.setInput(new StringReader(xmlResposta));

                // Obtém o primeiro evento
                int parserEvent = parser.getEventType();
                // Enquanto o fim do XML não for alcançado
                while (parserEvent != XmlPullParser.END_DOCUMENT) {
                    // Consoante o tipo de evento
                    switch (parserEvent) {

                        case XmlPullParser.START_TAG: {
                            // The name is kept until the next end tag, so a text event is tied to
                            // the most recently opened element. For <bar> itself the following
                            // whitespace matches no field.
                            getNome = parser.getName();

                            // Início do bar
                            if (getNome.equals("bar")) {
                                isBar = true;
                                bar = new BarListItem();
                                barList.add(bar);
                            }
                            break;
                        }

                        // Fim de um nó
                        case XmlPullParser.END_TAG: {
                            String setNome = parser.getName();

                            // Fim do bar
                            if (setNome.equals("bar")) isBar = false;
                            // Resetting the name keeps whitespace after a closing tag from
                            // reaching the field switch.
                            getNome = "";
                            break;
                        }

                        // Conteúdo de um nó
                        case XmlPullParser.TEXT: {
                            if(isBar) {
                                switch (getNome) {
                                    case "Id_Bar":
                                        bar.setBarId(Integer.parseInt(parser.getText()));
                                        break;
                                    case "Id_Piso":
                                        bar.setFloorId(Integer.parseInt(parser.getText()));
                                        break;
                                    case "Bar":
                                        // Here Bar is read as an integer, so "12" gives 12 while a
                                        // word throws.
                                        bar.setBar(Integer.parseInt(parser.getText()));
                                        break;
                                    case "Activo":
                                        // The tag matched is spelled Activo. Only the integer 1
                                        // makes the item active, so "0" gives false.
                                        bar.setActive(Integer.parseInt(parser.getText()) == 1 );
                                        break;
                                    case "FotoBar":
                                        bar.setPhoto(parser.getText());
                                        break;
                                    case "Maximo":
                                        bar.setMaximum(Integer.parseInt(parser.getText()));
                                        break;
                                    case "Nome_Piso":
                                        bar.setFloorName(parser.getText());
                                        break;
                                }
                            }
                            break;
                        }
                    }
                    parserEvent = parser.next();
                }
                return barList;
            }
            catch(XmlPullParserException | IOException e) {
                Log.e("ParserError", AppHelper.getInstance().getStackTraceString(e));
            }
        }
        return null;
    }
}
