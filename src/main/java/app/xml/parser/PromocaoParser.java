/*
 * Turns an XML string into Promocao objects with a pull parser. Each <promocao> start tag creates
 * a new object and appends it to the list, and the text of each known child tag is converted and
 * stored on that latest object. If data is null, or any exception is thrown while parsing, the
 * error is logged and null is returned. A document with no promocao elements gives an empty list.
 */
package app.xml.parser;

import android.util.Log;

import app.models.Promocao;

import java.io.StringReader;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

import pt.tous.tousfuncionarios.classes.utils.AppHelper;

public class PromocaoParser {

    /**
     * Everything read so far is discarded on failure; a caller gets either the full list or null,
     * never a partial list.
     */
    public ArrayList<Promocao> parsePromotions(String data) {
        if (data != null) {
            try {

                ArrayList<Promocao> promotions = new ArrayList<>();
                XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
                parser.setInput(new StringReader(data));

                // Holds the name of the latest start tag and is reset to "" at every end tag, so
                // whitespace after </DataFim> matches no case.
                String currentTag = "";
                // Text is only read while inside a <promocao> element
                boolean ignoreTag = true;
                // Each object is added to the list as soon as it is created, so the setters below
                // fill in the object already in the list.
                Promocao promotion = null;

                int event = parser.getEventType();
                while (event != XmlPullParser.END_DOCUMENT) {
                    switch (event) {

                        case XmlPullParser.START_TAG:
                            currentTag = parser.getName();
                            // Tag names are case-sensitive: "promocao" opens an element, while
                            // "Promocao" is a numeric child field.
                            if (currentTag.equals("promocao")) {
                                promotion = new Promocao();
                                promotions.add(promotion);
                                ignoreTag = false;
                            }
                            break;

                        case XmlPullParser.END_TAG:
                            if (parser.getName().equals("promocao")) {
                                ignoreTag = true;
                            }
                            currentTag = "";
                            break;

                        case XmlPullParser.TEXT:

                            // Text outside any promocao element, such as a wrapper's text, is
                            // skipped.
                            if (ignoreTag)
                                break;

                            // Unknown tags match no case and are ignored, so extra fields from the
                            // server are harmless; an empty element like <DataFim/> produces no
                            // TEXT event and leaves the default value.
                            switch (currentTag) {
                                case "Id_Promocao":
                                    // Integer.parseInt throws on empty, padded or non-numeric text
                                    // ("12" gives 12, but " 12" throws); the catch below then
                                    // turns the whole call into null.
                                    promotion.setPromotionId(Integer.parseInt(parser.getText()));
                                    break;

                                case "Id_Cliente":
                                    promotion.setClientId(Integer.parseInt(parser.getText()));
                                    break;

                                case "DataInicio":
                                    promotion.setStartDate(parser.getText());
                                    break;

                                case "DataFim":
                                    promotion.setEndDate(parser.getText());
                                    break;

                                case "ALaCart":
                                    // Boolean.parseBoolean is true only for "true" in any letter
                                    // case; "1" or "yes" give false and never throw.
                                    promotion.setALaCart(Boolean.parseBoolean(parser.getText()));
                                    break;

                                case "Bebida":
                                    promotion.setDrink(Boolean.parseBoolean(parser.getText()));
                                    break;

                                case "Sobremesa":
                                    promotion.setDessert(Boolean.parseBoolean(parser.getText()));
                                    break;

                                case "Id_Funcionario":
                                    promotion.setEmployeeId(Integer.parseInt(parser.getText()));
                                    break;

                                case "Promocao":
                                    promotion.setPromotion(Integer.parseInt(parser.getText()));
                                    break;

                                case "Cafe":
                                    promotion.setCoffee(Boolean.parseBoolean(parser.getText()));
                                    break;

                                case "Digestivo":
                                    promotion.setDigestive(Boolean.parseBoolean(parser.getText()));
                                    break;

                                case "Menu":
                                    promotion.setMenu(Boolean.parseBoolean(parser.getText()));
                                    break;

                                // Each weekday has two flags, 1 and 2, and all fourteen are parsed
                                // the same way.
                                case "Domingo1":
                                    promotion.setSunday1(Boolean.parseBoolean(parser.getText()));
                                    break;

                                case "Domingo2":
                                    promotion.setSunday2(Boolean.parseBoolean(parser.getText()));
                                    break;

                                case "Segunda1":
                                    promotion.setMonday1(Boolean.parseBoolean(parser.getText()));
                                    break;

                                case "Segunda2":
                                    promotion.setMonday2(Boolean.parseBoolean(parser.getText()));
                                    break;

                                case "Terca1":
                                    promotion.setTuesday1(Boolean.parseBoolean(parser.getText()));
                                    break;

                                case "Terca2":
                                    promotion.setTuesday2(Boolean.parseBoolean(parser.getText()));
                                    break;

                                case "Quarta1":
                                    promotion.setWednesday1(Boolean.parseBoolean(parser.getText()));
                                    break;

                                case "Quarta2":
                                    promotion.setWednesday2(Boolean.parseBoolean(parser.getText()));
                                    break;

                                case "Quinta1":
                                    promotion.setThursday1(Boolean.parseBoolean(parser.getText()));
                                    break;

                                case "Quinta2":
                                    promotion.setThursday2(Boolean.parseBoolean(parser.getText()));
                                    break;

                                case "Sexta1":
                                    promotion.setFriday1(Boolean.parseBoolean(parser.getText()));
                                    break;

                                case "Sexta2":
                                    promotion.setFriday2(Boolean.parseBoolean(parser.getText()));
                                    break;

                                case "Sabado1":
                                    promotion.setSaturday1(Boolean.parseBoolean(parser.getText()));
                                    break;

                                case "Sabado2":
                                    promotion.setSaturday2(Boolean.parseBoolean(parser.getText()));
                                    break;
                            }
                            break;
                    }

                    // next() also reports whitespace between tags as TEXT, which is why currentTag
                    // is reset at end tags.
                    event = parser.next();
                }

                return promotions;

            } catch (Exception e) {
                Log.e("ParserError", AppHelper.getInstance().getStackTraceString(e));
            }
        }
        return null;
    }
}
