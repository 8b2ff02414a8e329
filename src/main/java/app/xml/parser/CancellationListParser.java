package app.xml.parser;

import android.util.Log;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

import app.models.Cancellation;
import pt.tous.tousfuncionarios.classes.utils.AppHelper;

/**
 * Reads cancelamento elements into Cancellation objects. Returns an empty list when there are
 * none, and null on null input or a parse error.
 */
public class CancellationListParser {

    public ArrayList<Cancellation> parse(String xmlResposta) {

        if (xmlResposta != null) {
            try {
                String getNome = ""; 							// Nó que se encontra o XML
                boolean isCancelamento = false;
                ArrayList<Cancellation> cancellationList = new ArrayList<>();
                Cancellation cancellation = null;
                // Declared outside the loop, so one builder serves the whole document and each
                // DataInicio replaces it.
                StringBuilder builder = null;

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

						// Início de um nó
                        case XmlPullParser.START_TAG:
                        {
                            getNome = parser.getName();

							// Início do cancelamento
                            if (getNome.equals("cancelamento")) {
                                isCancelamento = true;
                                cancellation = new Cancellation();
                                cancellationList.add(cancellation);
                            }
                            break;
                        }

						// Fim de um nó
                        case XmlPullParser.END_TAG:
                        {
                            String setNome = parser.getName();

							// Fim do cancelamento
                            if (setNome.equals("cancelamento")) isCancelamento = false;
                            getNome = "";
                            break;
                        }

						// Conteudo de um nó
                        case XmlPullParser.TEXT:
                        {
                            if(isCancelamento) {
                                switch(getNome) {
                                    case "Id_Cancelamento":
                                        cancellation.setCancellationId(Integer.parseInt(parser.getText()));
                                        break;
                                    case "DataInicio":
                                        builder = new StringBuilder();
                                        // The T separator becomes a space and the text is cut to
                                        // 16 characters, so "yyyy-MM-ddTHH:mm:ss" becomes
                                        // "yyyy-MM-dd HH:mm".
                                        builder.append("de: ").append(parser.getText().replace("T", " ").substring(0, 16)).append(" a: ");
                                        break;
                                    case "DataFim":
                                        // Só completa o período se a data de início já foi lida
                                        if (builder != null) {
                                            builder.append(parser.getText().replace("T", " ").substring(0, 16));
                                            // The finished period reads "de: yyyy-MM-dd HH:mm a:
                                            // yyyy-MM-dd HH:mm". A cancellation whose DataFim
                                            // never arrives keeps no period.
                                            cancellation.setPeriod(builder.toString());
                                        }
                                        break;
                                }
                            }
                            break;
                        }
                    }
                    parserEvent = parser.next();
                }
                return cancellationList;
            }
            catch(XmlPullParserException | IOException e) {
                // Gravar o erro
                Log.e("ParserError", AppHelper.getInstance().getStackTraceString(e));
            }
        }
        return null;
    }
}
