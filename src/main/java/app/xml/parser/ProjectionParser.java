/*
 * Builds a list of GalleryItem objects from an XML string and, as a side effect, stores a count in
 * the app's "Dados" SharedPreferences. Each "projecao" element becomes one item, appended in
 * document order and filled from its child text. A "contagem" element supplies a "Contagem" value
 * that is saved as an int. Any exception, including a NumberFormatException from bad numeric text,
 * is caught here and turns the whole result into null.
 */
package app.xml.parser;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import app.models.GalleryItem;

import java.io.StringReader;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

import pt.tous.tousfuncionarios.classes.utils.AppHelper;

public class ProjectionParser {

    public ProjectionParser() {
    }

    /**
     * context is used only when a Contagem value is read, so it may be null for XML without a
     * contagem element; a null xml returns null.
     */
    public ArrayList<GalleryItem> parseProjections(String xml, Context context) {

        // projecao and contagem mark which container is open; enty is set when either opens and
        // cleared when either closes.
        boolean projecao = false, contagem = false, enty = false;
        GalleryItem projection = null;
        String currentParam = "";
        int eventType;

        if (xml != null) {
            try {
                ArrayList<GalleryItem> projections = new ArrayList<>();
                XmlPullParserFactory pullParserFactory = XmlPullParserFactory.newInstance();
                XmlPullParser parser = pullParserFactory.newPullParser();
                parser.setInput(new StringReader(xml));
                eventType = parser.getEventType();
                while (eventType != XmlPullParser.END_DOCUMENT) {
                    switch (eventType) {
                        case XmlPullParser.START_TAG:
                            currentParam = parser.getName();
                            if (currentParam.equals("projecao")) {
                                projection = new GalleryItem();
                                projections.add(projection);
                                projecao = true;
                                enty = true;
                            } else if (currentParam.equals("contagem")) {
                                contagem = true;
                                enty = true;
                            }
                            break;
                        case XmlPullParser.TEXT:
                            if (projecao && enty) {
                                switch (currentParam) {
                                    // The tag that carries the id also sets the type: Id_Projecao
                                    // gives tipo 2 and Id_Projecao_Cliente gives tipo 1; if both
                                    // appear, the later one sets both id and type.
                                    case "Id_Projecao":
                                        projection.setIdProjecao(Integer.parseInt(parser.getText()));
                                        projection.setTipo(2);
                                        break;
                                    case "Id_Projecao_Cliente":
                                        projection.setIdProjecao(Integer.parseInt(parser.getText()));
                                        projection.setTipo(1);
                                        break;
                                    case "Nome":
                                        projection.setNome(parser.getText());
                                        break;
                                    // Ficheiro and Imagem both set the file and mark the item
                                    // unsynchronised; only Ficheiro also sets the date, and a
                                    // DataAtualizacao read later replaces that date.
                                    case "Ficheiro":
                                        projection.setFicheiro(parser.getText());
                                        projection.setSincronizado(false);
                                        // the date is set to the literal text "Data" here
                                        projection.setData("Data");
                                        break;
                                    case "Imagem":
                                        projection.setFicheiro(parser.getText());
                                        projection.setSincronizado(false);
                                        break;
                                    case "FotoPerfil":
                                        projection.setFotoPerfil(parser.getText());
                                        break;
                                    case "DataAtualizacaoFotoPerfil":
                                        projection.setDataAtualizacaoFotoPerfil(parser.getText());
                                        break;
                                    // This is the last case, so leaving the switch without a break
                                    // has no effect.
                                    case "DataAtualizacao":
                                        projection.setData(parser.getText());
                                }
                            } else if (contagem && enty) {
                                switch (currentParam) {
                                    // The match is case-sensitive: the container is "contagem" and
                                    // the value tag is "Contagem". apply() writes the preference
                                    // asynchronously, and the write is kept even if parsing later
                                    // fails and the method returns null.
                                    case "Contagem":
                                        SharedPreferences sharedPreferences = context.getSharedPreferences("Dados", Context.MODE_PRIVATE);
                                        sharedPreferences.edit().putInt("Contagem", Integer.parseInt(parser.getText())).apply();
                                        break;
                                }
                            }
                            break;
                        case XmlPullParser.END_TAG:
                            if (parser.getName().equals("projecao")) {
                                projecao = false;
                                enty = false;
                            } else if (parser.getName().equals("contagem")) {
                                contagem = false;
                                enty = false;
                            }
                            // Resetting currentParam on every end tag keeps whitespace between
                            // elements from reaching the field switches.
                            currentParam = "";
                            break;
                    }
                    eventType = parser.next();
                }
                return projections;
            } catch (Exception e) {
                Log.e("ParserError", AppHelper.getInstance().getStackTraceString(e));
                return null;
            }
        } else
            return null;
    }
}
