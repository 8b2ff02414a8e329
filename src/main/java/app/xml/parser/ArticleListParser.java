/*
 * Turns an XML response into a list of Article objects in one pass of an XmlPullParser. Each
 * artigo start tag creates an Article and adds it to the list at once, so later text events fill
 * an object that is already in the list. The last start-tag name and an in-article flag carry
 * across events. Together they decide which field, if any, a text event sets. Null input or an XML
 * or IO error gives null, and a response with no artigo gives an empty list.
 */
package app.xml.parser;

import android.util.Log;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

import app.models.Article;
import pt.tous.tousfuncionarios.classes.utils.AppHelper;

public class ArticleListParser {

    /**
     * Articles come back in document order. Number fields go through Integer.parseInt or
     * Double.parseDouble. Their NumberFormatException is not in the catch clause, so it leaves
     * this method instead of producing null.
     */
    public ArrayList<Article> parse(String xmlResposta) {

        if (xmlResposta != null) {
            try {
                String getNome = ""; 							// Nó que se encontra o XML
                // True between an artigo start tag and its end tag. Child text outside that range
                // is dropped even when the tag name matches a field.
                boolean isArtigo = false;
                ArrayList<Article> articleList = new ArrayList<>(); // Listagem que irá ser devolvida
                Article article = null; 						// Artigo a ser desenvolvida no parser

                // Obtenção do parser
                XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
                XmlPullParser parser = factory.newPullParser();
                parser.setInput(new StringReader(xmlResposta));

                // Obtém o primeiro evento
                int parserEvent = parser.getEventType();
                // Enquanto o fim do XML não for alcançado
                while (parserEvent != XmlPullParser.END_DOCUMENT) {
                    switch (parserEvent) {

                        case XmlPullParser.START_TAG:
                        {
                            // Every start tag replaces the current name, including artigo itself.
                            // Whitespace between <artigo> and its first child therefore arrives
                            // with the name artigo and matches no field.
                            getNome = parser.getName();

                            // Início do artigo
                            if (getNome.equals("artigo")) {
                                isArtigo = true;
                                article = new Article();
                                articleList.add(article);
                            }
                            break;
                        }

                        case XmlPullParser.END_TAG:
                        {
                            String setNome = parser.getName();

                            // Fim do artigo
                            if (setNome.equals("artigo")) isArtigo = false;
                            // Clearing the name stops whitespace between a closing tag and the
                            // next opening tag from being written into the field just closed. For
                            // example, the newline after </Nome_Artigo> sees an empty name.
                            getNome = "";
                            break;
                        }

                        case XmlPullParser.TEXT:
                        {
                            // An empty element such as <Imagem/> produces no text event, so that
                            // field keeps the Article default.
                            if(isArtigo) {
                                switch (getNome) {
                                    case "Id_Relacao":
                                        article.setRelationId(Integer.parseInt(parser.getText()));
                                        break;
                                    case "Id_Artigo":
                                        article.setArticleId(Integer.parseInt(parser.getText()));
                                        break;
                                    case "Alcohol":
                                        // Alcohol and Patrocinado are true only for the exact text
                                        // "1". Any other text, "true" included, gives false and
                                        // never throws.
                                        article.setAlcohol((parser.getText().equals("1")));
                                        break;
                                    case "Imagem":
                                        article.setImage(parser.getText());
                                        break;
                                    case "Nome_Artigo":
                                        article.setName(parser.getText());
                                        break;
                                    case "Patrocinado":
                                        article.setSponsored(parser.getText().equals("1"));
                                        break;
                                    case "UnidadeMedida":
                                        // UnidadeMedida and ValorUnitario use Double.parseDouble,
                                        // which accepts "0.75" but throws on "0,75".
                                        article.setUnitMeasure(Double.parseDouble(parser.getText()));
                                        break;
                                    case "TipoUnidadeMedida":
                                        article.setUnitType(Integer.parseInt(parser.getText()));
                                        break;
                                    case "ValorUnitario":
                                        article.setUnitPrice(Double.parseDouble(parser.getText()));
                                        break;
                                    case "Id_Marca":
                                        article.setBrandId(Integer.parseInt(parser.getText()));
                                        break;
                                    case "Referencia":
                                        article.setReference(parser.getText());
                                        break;
                                    case "Ativo":
                                        // Unlike Alcohol, Ativo is parsed as an integer first. "1"
                                        // gives true, "0" or "2" gives false, and non-numeric text
                                        // throws.
                                        article.setActive(Integer.parseInt(parser.getText()) == 1);
                                        break;
                                    case "DataAtualizacaoArtigo":
                                        article.setUpdateDate(parser.getText());
                                        break;
                                }
                            }
                            break;
                        }
                    }
                    parserEvent = parser.next();
                }
                return articleList;
            }
            catch(XmlPullParserException | IOException e) {
                // Gravar o erro
                Log.e("ParserError", AppHelper.getInstance().getStackTraceString(e));
            }
        }
        return null;
    }
}
