/*
 * Turns an XML response into a ClienteInfo by walking the document once with an XmlPull parser.
 * Each text node is routed by two pieces of state: the name of the most recent start tag, and a
 * flag for the section (cliente, galeria, tipoCozinha or comodidade) that is currently open. Text
 * under cliente fills a single Cliente, and each galeria element becomes its own Galeria appended
 * to a list. Texts under tipoCozinha are collected as strings, and ids under comodidade mark
 * entries of the amenity list from AppHelper as selected. The four results are handed to
 * ClienteInfo together at the end.
 */
package app.xml.parser;

import android.util.Log;

import app.models.Cliente;
import app.models.ClienteInfo;
import app.models.Comodidade;
import app.models.Galeria;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

import pt.tous.tousfuncionarios.classes.utils.AppHelper;

/**
 * Holds no fields; every call builds its own parser and lists, so one instance can be reused
 * across calls.
 */
public class ClienteXmlParser {

    /**
     * Returns null when response is null or the XML cannot be read or parsed, and logs the error.
     * If no cliente element appears, the result holds a null Cliente.
     */
    public ClienteInfo parseCliente(String response){
        if(response != null) {
            try {
                ArrayList<Galeria> galerias = new ArrayList<>();
                ArrayList<String> tiposCozinha = new ArrayList<>();
                // Entries of this list are marked selected in place, and the same list object goes
                // into the result, so an entry not named in the XML keeps whatever selected value
                // it already had.
                ArrayList<Comodidade> comodidades = AppHelper.getInstance().getAmenities();
                // Set only when a cliente start tag appears; a second cliente element would
                // replace the first object.
                Cliente cliente = null;
                // Points at the most recently opened galeria, so its text nodes fill the object
                // already added to galerias.
                Galeria galeria = null;

                // Any of the four section tags sets start, and any of their end tags clears it;
                // text outside a section is ignored even when its tag name matches a case below.
                boolean start = false;
                boolean galeriaStart = false;
                boolean clienteStart = false;
                boolean tipoCozinhaStart = false;
                boolean comodidadeStart = false;

                // Name of the latest start tag, against which text nodes are matched; for example
                // <Nome>Casa</Nome> sets name to Nome, and the following TEXT event stores Casa.
                String name = "";

                XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
                XmlPullParser parser = factory.newPullParser();
                parser.setInput(new StringReader(response));

                int eventType = parser.getEventType();
                // Each pass handles one event and then advances with next() at the bottom of the
                // loop.
                while (eventType != XmlPullParser.END_DOCUMENT) {
                    switch (eventType) {
                        case XmlPullParser.START_TAG:
                            name = parser.getName();

                            // Only the section tags change state here; a leaf tag just leaves its
                            // name in name for the following TEXT event.
                            switch (name){
                                case "cliente":
                                    clienteStart = true;
                                    start = true;
                                    cliente = new Cliente();
                                    break;
                                case "galeria":
                                    galeriaStart = true;
                                    start = true;
                                    galeria = new Galeria();
                                    // Added before its children are read, so galerias keeps
                                    // document order and later text events fill this same object.
                                    galerias.add(galeria);
                                    break;
                                case "tipoCozinha":
                                    tipoCozinhaStart = true;
                                    start = true;
                                    break;
                                case "comodidade":
                                    comodidadeStart = true;
                                    start = true;
                                    break;
                            }
                            break;

                        case XmlPullParser.TEXT:
                            if (start) {
                                // clienteStart is tested first, so while a cliente section is open
                                // its setters win; DataAtualizacao reaches Galeria only when
                                // clienteStart is false.
                                if (clienteStart) {
                                    switch (name) {
                                        case "Tipo_Cliente":
                                            // Integer.parseInt throws NumberFormatException on
                                            // empty or non-numeric text, and that exception is not
                                            // among the caught types, so it leaves this method.
                                            cliente.setTipoCliente(Integer.parseInt(parser.getText()));
                                            break;
                                        case "Logotipo":
                                            cliente.setLogotipo(parser.getText());
                                            break;
                                        case "DataAtualizacaoLogo":
                                            cliente.setDataAtualizacaoLogo(parser.getText());
                                            break;
                                        case "ImagemFundo":
                                            cliente.setImagemFundo(parser.getText());
                                            break;
                                        case "DataAtualizacao":
                                            cliente.setDataAtualizacao(parser.getText());
                                            break;
                                        case "Nome":
                                            cliente.setNome(parser.getText());
                                            break;
                                        case "Descricao":
                                            cliente.setDescricao(parser.getText());
                                            break;
                                        case "Distrito":
                                            cliente.setDistrito(parser.getText());
                                            break;
                                        case "Concelho":
                                            cliente.setConcelho(parser.getText());
                                            break;
                                        case "Contato":
                                            cliente.setContato(parser.getText());
                                            break;
                                        case "Latitude":
                                            cliente.setLatitude(parser.getText());
                                            break;
                                        case "Longitude":
                                            cliente.setLongitude(parser.getText());
                                            break;
                                        case "Email":
                                            cliente.setEmail(parser.getText());
                                            break;
                                        case "Morada":
                                            cliente.setMorada(parser.getText());
                                            break;
                                        case "Site":
                                            cliente.setSite(parser.getText());
                                            break;
                                        case "Facebook":
                                            cliente.setFacebook(parser.getText());
                                            break;
                                        case "Twiter":
                                            cliente.setTwiter(parser.getText());
                                            break;
                                        case "Insta":
                                            cliente.setInsta(parser.getText());
                                            break;
                                        case "YouTube":
                                            cliente.setYouTube(parser.getText());
                                            break;
                                        case "GooglePlus":
                                            cliente.setGooglePlus(parser.getText());
                                            break;
                                        case "ApoioCliente":
                                            cliente.setApoioCliente(parser.getText());
                                            break;
                                        case "LotacaoNormal":
                                            // For example, text 120 sets LotacaoNormal to 120;
                                            // text such as 12.5 would throw as described above.
                                            cliente.setLotacaoNormal(Integer.parseInt(parser.getText()));
                                            break;
                                        case "LotacaoVip":
                                            cliente.setLotacaoVip(Integer.parseInt(parser.getText()));
                                            break;
                                        case "ValorMedio":
                                            cliente.setValorMedio(Integer.parseInt(parser.getText()));
                                            break;
                                    }
                                }else if (galeriaStart){
                                    switch (name){
                                        case "Id_Galeria_Cliente":
                                            galeria.setIdGaleriaCliente(Integer.parseInt(parser.getText()));
                                            break;
                                        case "Imagem":
                                            galeria.setImagem(parser.getText());
                                            break;
                                        case "DataAtualizacao":
                                            galeria.setDataAtualizacao(parser.getText());
                                            break;
                                    }
                                }else if (tipoCozinhaStart){
                                    switch (name){
                                        case "TipoCozinha":
                                            // Every TipoCozinha text is appended in document
                                            // order, duplicates included.
                                            tiposCozinha.add(parser.getText());
                                            break;
                                    }
                                }else if (comodidadeStart){
                                    switch (name){
                                        case "Id_Comodidade":
                                            // Marks the known amenity with this id as present
                                            for(Comodidade comodidade : comodidades){
                                                // The text is parsed again for each amenity. An id
                                                // with no match changes nothing, and several
                                                // amenities sharing the id are all marked; with text
                                                // 4 over ids 2, 4, 7, only the second is marked.
                                                if(comodidade.getId() == Integer.parseInt(parser.getText())){
                                                    comodidade.setSelected(true);
                                                }
                                            }
                                            break;
                                    }
                                }
                            }
                            break;

                        case XmlPullParser.END_TAG:
                            name = parser.getName();

                            // Closing a section clears start together with its own flag, so text
                            // after it is ignored until the next section tag opens.
                            switch (name){
                                case "cliente":
                                    start = false;
                                    clienteStart = false;
                                    break;
                                case "galeria":
                                    start = false;
                                    galeriaStart = false;
                                    break;
                                case "tipoCozinha":
                                    start = false;
                                    tipoCozinhaStart = false;
                                    break;
                                case "comodidade":
                                    start = false;
                                    comodidadeStart = false;
                                    break;
                            }
                            // Clearing name keeps whitespace text between an end tag and the next
                            // start tag from matching the last leaf name; for example, a newline
                            // after </Tipo_Cliente> would otherwise reach Integer.parseInt.
                            name = "";
                            break;
                    }
                    eventType = parser.next();
                }
                // galerias and tiposCozinha are empty lists, not null, when their sections are
                // absent.
                return new ClienteInfo(cliente, galerias, comodidades, tiposCozinha);
            }catch (XmlPullParserException | IOException e) {
                // Logged under the ParserError tag with stack trace text from AppHelper; control
                // then falls through to return null.
                Log.e("ParserError", AppHelper.getInstance().getStackTraceString(e));
            }
        }
        return null;
    }
}
