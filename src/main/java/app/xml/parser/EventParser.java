package app.xml.parser;

import android.util.Log;

import app.models.Evento;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

import pt.tous.tousfuncionarios.classes.utils.AppHelper;

/**
 * Classe com o método de parse do XML de eventos.
 */
public class EventParser {

    /**
     * Método responsável pela interpretação das tags encontradas no XML de eventos.
     *
     * @param xml String do conteúdo xml.
     * @return ArrayList dos eventos encontrados no XML. Se nenhum, é devolvida uma lista vazia.
     * Se o xml for nulo ou ocorrer um erro no parse, é devolvido null.
     */
    public ArrayList<Evento> parseEvents(String xml) {

        if (xml == null) {
            return null;
        }

        try {

            // Inicialização dos objetos a serem usados ao longo do parse
            final ArrayList<Evento> model = new ArrayList<>();
            Evento evento = null;

            // Obtenção do parser e definição do source do parser
            final XmlPullParser xpp = XmlPullParserFactory.newInstance().newPullParser();
            xpp.setInput(new StringReader(xml));

            String currentTag = "";
            // Set only between the opening and closing "evento" tags. Field elements elsewhere in
            // the document, such as a "Nome" outside an event, are ignored.
            boolean isInsideChild = false;

            int event = xpp.getEventType(); // Obtençéo do evento inicial do parser
            while (event != XmlPullParser.END_DOCUMENT) { // Enquanto não chegar ao fim do doc XML
                switch (event) {
                    case XmlPullParser.START_TAG:           // Se encontrar uma abertura de tag...
                        currentTag = xpp.getName();
                        if (currentTag.equals("evento")) {  // Se for a abertura da tag origem...
                            isInsideChild = true;
                            evento = new Evento();          // Instanciação do objeto usado no modelo
                            // Because the event is listed on its opening tag, an event whose
                            // fields are all missing still appears, holding default values.
                            model.add(evento);              // guardado no XML e colocado na lista.
                        }
                        break;
                    case XmlPullParser.TEXT:                // Se encontrar texto dentro da tag...
                        if (isInsideChild) { // e se estiver dentro da tag origem... será executado o
                            // atribuir dos dados da tag no objeto correspondente
                            switch (currentTag) {
                                case "Id_Evento":
                                    evento.setEventId(Integer.parseInt(xpp.getText()));
                                    break;
                                case "Id_Cliente":
                                    evento.setClientId(Integer.parseInt(xpp.getText()));
                                    break;
                                case "DressCode":
                                    evento.setDressCode(xpp.getText());
                                    break;
                                case "Mensagem":
                                    evento.setMessage(xpp.getText());
                                    break;
                                case "Titulo":
                                    evento.setTitle(xpp.getText());
                                    break;
                                case "Data_Evento":
                                    evento.setEventDate(xpp.getText());
                                    break;
                                case "Nome":
                                    evento.setName(xpp.getText());
                                    break;
                                case "Logotipo":
                                    evento.setLogo(xpp.getText());
                                    break;
                                case "Data_Fim":
                                    evento.setEndDate(xpp.getText());
                                    break;
                                case "Imagem":
                                    evento.setImage(xpp.getText());
                                    break;
                            }
                        }
                        break;
                    case XmlPullParser.END_TAG:             // Se encontrar um fecho de tag...
                        if (xpp.getName().equals("evento")) {// Se for a fecho da tag origem...
                            isInsideChild = false;          // deixa de estar dentro da tag origem
                        }
                        // Without this reset, the newline and indentation after "</Titulo>" would
                        // replace the title. After "</Id_Evento>" they would make parseInt throw.
                        currentTag = "";                    // Fecha a tag para evitar duplicados
                        break;
                }
                // Obtenção do próximo evento ao longo do parse
                event = xpp.next();
            }
            return model;

        } catch (IOException | XmlPullParserException e) {
            Log.e("ParserError", AppHelper.getInstance().getStackTraceString(e));
        }
        return null;
    }
}
