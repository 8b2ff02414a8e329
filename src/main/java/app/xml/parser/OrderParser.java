/*
 * Reads an XML string once with an XmlPullParser and returns an OrdersResult holding Order objects
 * built from "pedido" elements and Change objects built from "alteracao" elements. Each opening
 * tag of either kind appends a new object to its list before any of its fields are read, so both
 * lists keep document order. Text events go to a setter chosen by the open-element flags and the
 * name of the last opened tag. The same field names, such as Id_Pedido or Estado, go to an Order
 * or a Change depending on which element is open. A null input or a parser or I/O failure yields
 * null instead of a result.
 */
package app.xml.parser;

import android.util.Log;

import app.models.Change;
import app.models.Order;
import app.xml.model.OrdersResult;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

import pt.tous.tousfuncionarios.classes.utils.AppHelper;

/**
 * Stateless; all parsing state lives in local variables of parseOrders.
 */
public class OrderParser {

    public OrderParser() {
    }

    /**
     * The returned lists may be empty when the XML has no pedido or alteracao elements; bad
     * numeric text makes Integer.parseInt or Double.parseDouble throw NumberFormatException, which
     * this method does not catch.
     */
    public OrdersResult parseOrders(String xml) {

        // pedido and alteracao mark which kind of element is open; the text branch checks pedido
        // first, so if both are open at once the text goes to the Order.
        boolean pedido = false;
        boolean alteracao = false;
        // true while inside a "pedido" or "alteracao" element
        boolean entity = false;
        // order and change always point at the last object appended to their list, so the setters
        // fill in the element that is currently open.
        Order order = null;
        Change change = null;
        String currentParam = "";
        int eventType;

        if (xml != null) {
            try {

                ArrayList<Order> pedidos = new ArrayList<>();
                ArrayList<Change> alteracoes = new ArrayList<>();

                XmlPullParserFactory pullParserFactory = XmlPullParserFactory.newInstance();
                XmlPullParser parser = pullParserFactory.newPullParser();
                parser.setInput(new StringReader(xml));

                eventType = parser.getEventType();

                // The loop handles one event per pass and advances with next(), which reports
                // element content as TEXT events, until END_DOCUMENT.
                while (eventType != XmlPullParser.END_DOCUMENT) {

                    switch (eventType) {
                        case XmlPullParser.START_TAG:
                            currentParam = parser.getName();
                            // The object is added on the opening tag, so an element with no
                            // recognised children still appears in the result with default field
                            // values.
                            switch (currentParam) {
                                case "pedido":
                                    order = new Order();
                                    pedidos.add(order);
                                    pedido = true;
                                    entity = true;
                                    break;
                                case "alteracao":
                                    change = new Change();
                                    alteracoes.add(change);
                                    alteracao = true;
                                    entity = true;
                                    break;
                            }

                            break;

                        case XmlPullParser.TEXT:
                            // Both flags are required, and closing either element clears entity;
                            // if an alteracao closes inside a still-open pedido, later text of
                            // that pedido is not applied.
                            if (entity && pedido) {
                                switch (currentParam) {
                                    case "Id_Pedido":
                                        // For <Id_Pedido>42</Id_Pedido> inside a pedido this sets
                                        // 42; tags not listed in this switch are skipped without a
                                        // warning.
                                        order.setIdPedido(Integer.parseInt(parser.getText()));
                                        break;
                                    case "Id_Pedido_Sequencial":
                                        order.setIdPedidoSequencial(Integer.parseInt(parser.getText()));
                                        break;
                                    case "Id_Cartao":
                                        order.setIdCartao(Integer.parseInt(parser.getText()));
                                        break;
                                    case "Id_Cliente":
                                        order.setIdCliente(Integer.parseInt(parser.getText()));
                                        break;
                                    case "Id_Artigo":
                                        order.setIdArtigo(Integer.parseInt(parser.getText()));
                                        break;
                                    case "Quantidade":
                                        order.setQuantidade(Integer.parseInt(parser.getText()));
                                        break;
                                    case "Valor":
                                        // Valor is parsed as a double, so "12.5" gives 12.5; a
                                        // comma as decimal separator throws NumberFormatException.
                                        order.setValor(Double.parseDouble(parser.getText()));
                                        break;
                                    case "Bar":
                                        order.setBar(Integer.parseInt(parser.getText()));
                                        break;
                                    case "Observacoes":
                                        order.setObservacoes(parser.getText());
                                        break;
                                    case "Id_Funcionario":
                                        order.setIdFuncionario(Integer.parseInt(parser.getText()));
                                        break;
                                    case "Estado":
                                        order.setEstado(parser.getText());
                                        break;
                                    case "IdUtilizadorRecebe":
                                        order.setIdUtilizadorRecebe(Integer.parseInt(parser.getText()));
                                        break;
                                    case "Mesa":
                                        order.setMesa(Integer.parseInt(parser.getText()));
                                        break;
                                    case "Nome_Artigo":
                                        order.setNomeArtigo(parser.getText());
                                        break;
                                    case "Nome":
                                        order.setNome(parser.getText());
                                        break;
                                    case "FotoPerfil":
                                        order.setFotoPerfil(parser.getText());
                                        break;
                                    case "DataAtualizacao":
                                        order.setDataAtualizacao(parser.getText());
                                        break;
                                    case "Intolerancia":
                                        order.setIntolerancia(Integer.parseInt(parser.getText()));
                                        break;
                                    case "Ideologia":
                                        order.setIdeologia(Integer.parseInt(parser.getText()));
                                        break;
                                    case "NomeFuncionario":
                                        order.setNomeFuncionario(parser.getText());
                                        break;
                                    case "FotoPerfilFuncionario":
                                        order.setFotoPerfilFuncionario(parser.getText());
                                        break;
                                    case "DataAtualizacaoFuncionario":
                                        order.setDataAtualizacaoFuncionario(parser.getText());
                                        break;
                                    case "UnidadeMedida":
                                        // UnidadeMedida is read as a double, while
                                        // TipoUnidadeMedida is an integer.
                                        order.setUnidadeMedida(Double.parseDouble(parser.getText()));
                                        break;
                                    case "TipoUnidadeMedida":
                                        order.setTipoUnidadeMedida(Integer.parseInt(parser.getText()));
                                        break;
                                    case "Frequencia":
                                        order.setFrequencia(Integer.parseInt(parser.getText()));
                                        break;
                                    case "Data":
                                        order.setData(parser.getText());
                                        break;
                                    case "NomeFuncionarioCartao":
                                        order.setNomeFuncionarioCartao(parser.getText());
                                        break;
                                    case "Id_FuncionarioCartao":
                                        order.setIdFuncionarioCartao(Integer.parseInt(parser.getText()));
                                        break;
                                    case "FotoPerfilFuncionarioCartao":
                                        order.setFotoPerfilFuncionarioCartao(parser.getText());
                                        break;
                                    case "DataAtualizacaoFuncionarioCartao":
                                        order.setDataAtualizacaoFuncionarioCartao(parser.getText());
                                        break;
                                }
                            } else if (entity && alteracao) {
                                // A Change takes only these six fields; names such as Id_Pedido
                                // and Estado are shared with Order but land here only while an
                                // alteracao is open.
                                switch (currentParam) {
                                    case "Id_Pedido":
                                        change.setIdPedido(Integer.parseInt(parser.getText()));
                                        break;
                                    case "Id_Funcionario":
                                        change.setIdFuncionario(Integer.parseInt(parser.getText()));
                                        break;
                                    case "Data":
                                        // Dates are stored as the raw text, with no parsing or
                                        // format check.
                                        change.setData(parser.getText());
                                        break;
                                    case "Estado":
                                        change.setEstado(parser.getText());
                                        break;
                                    case "Nome":
                                        change.setNome(parser.getText());
                                        break;
                                    case "Id_Alteracao":
                                        change.setIdAlteracao(Integer.parseInt(parser.getText()));
                                        break;
                                }
                            }

                            break;

                        case XmlPullParser.END_TAG:
                            // Only the closing tags of the two container elements change the
                            // flags; closing a field tag only clears currentParam.
                            switch (parser.getName()) {
                                case "pedido":
                                    pedido = false;
                                    entity = false;
                                    break;
                                case "alteracao":
                                    alteracao = false;
                                    entity = false;
                                    break;
                            }

                            // Clearing currentParam on every end tag keeps whitespace text between
                            // elements from being written to the field that just closed.
                            currentParam = "";
                            break;
                    }

                    eventType = parser.next();
                }

                // The two lists are returned together and hold every object created during the
                // pass.
                return new OrdersResult(pedidos, alteracoes);

            } catch (XmlPullParserException | IOException e) {
                // Parser and I/O errors are logged with the full stack trace under the ParserError
                // tag, and any partly built lists are discarded.
                Log.e("ParserError", AppHelper.getInstance().getStackTraceString(e));
                return null;
            }
        } else
            return null;
    }
}
