/*
 * Turns the user-orders response XML into a ParsedUserOrders in one forward pass of an
 * XmlPullParser. It holds every "pedido" as an Order, every "alteracao" as a Change, and the
 * contact built from "utilizador". Start tags of those three sections create the model object and
 * raise a section flag. Text events are routed by that flag and the current element name to a
 * numeric case, which picks the setter and the parse used: int, double, boolean or raw string. End
 * tags clear the flags and currentTag, and the three results are assembled only after END_DOCUMENT
 * is reached.
 */
package app.xml.parser;

import android.util.Log;

import app.models.Change;
import app.models.Contact;
import app.models.Order;
import app.models.ParsedUserOrders;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

import pt.tous.tousfuncionarios.classes.utils.AppHelper;

/**
 * Classe com o método de parse do xml de resposta da lista de pedidos do utilizador.
 */
public class UserOrdersParser {

    /**
     * Parses the user-orders response into orders, changes and a single contact. Returns null when
     * xml is null or when the parser reports an I/O or XML error.
     */
    public ParsedUserOrders parseUserOrders(String xml) {

        // Checked before the parser is created. A null input returns the same null as a parse
        // failure.
        if (xml == null) {
            return null;
        }

        try {

            // Both lists start empty and are returned as they are, so a response with no "pedido"
            // or no "alteracao" gives empty lists rather than null.
            final ArrayList<Order> orders = new ArrayList<>();
            final ArrayList<Change> changes = new ArrayList<>();

            // Variáveis com uma instância das classes do modelo a serem usadas ao longo do parse
            Order order = null;
            // Stays null until the first "alteracao" start tag. The inChange flag guards every
            // use, so text is never applied to it before that tag.
            Change change = null;
            // Unlike orders and changes, only one contact is kept. It is null when no "utilizador"
            // element appears, and each further "utilizador" replaces the previous object, so the
            // last one wins.
            Contact contact = null;

            // Obtenção do parser e definição do source do parser
            final XmlPullParser xpp = XmlPullParserFactory.newInstance().newPullParser();
            xpp.setInput(new StringReader(xml));

            // Starts empty so that text before the first start tag matches no case. It holds the
            // name of the most recently opened element and is cleared on every end tag.
            String currentTag = "";
            // isInsideChild is true while any of the three section elements is open; user, inOrder
            // and inChange say which. Each pair is set together on the section start tag and
            // cleared together on its end tag.
            boolean isInsideChild = false;
            boolean user = false;
            boolean inOrder = false;
            boolean inChange = false;

            int event = xpp.getEventType(); // Obtençéo do evento inicial do parser
            while (event != XmlPullParser.END_DOCUMENT) {   // Enquanto não chegar ao fim do doc XML
                switch (event) {
                    case XmlPullParser.START_TAG:           // Se encontrar uma abertura de tag...
                        currentTag = xpp.getName();
                        switch (currentTag) {
                            case "utilizador":                  // Se for a abertura de uma tag origem...
                                // The contact is created here but not added to any list. It
                                // reaches the caller only through ParsedUserOrders at the end.
                                isInsideChild = user = true;
                                contact = new Contact();
                                break;
                            case "pedido":
                                isInsideChild = inOrder = true; // Se for a abertura de uma tag origem...
                                order = new Order();
                                // The order is appended before its fields arrive, so list order
                                // follows document order. A "pedido" without child elements still
                                // yields an Order with unset fields.
                                orders.add(order);
                                break;
                            case "alteracao":
                                isInsideChild = inChange = true; // Se for a abertura de uma tag origem...
                                change = new Change();
                                // As with orders, the change is appended at once, and the local
                                // change reference is what later text events fill.
                                changes.add(change);
                                break;
                        }
                        break;
                    case XmlPullParser.TEXT:                    // Se encontrar texto dentro da tag...
                        // Whitespace between a section start tag and its first child is a TEXT
                        // event too. There currentTag is the section name, e.g. "pedido", which no
                        // case lists, so tag becomes -1 and nothing is set.
                        if (isInsideChild) { // e se estiver dentro da tag origem...
                            // Each name switch assigns tag on every path, including default -1,
                            // which a final local needs. The second switch then ignores -1 because
                            // no case matches it.
                            final int tag; // será executado o atribuir dos dados da tag no objeto correspondente
                            // Only one branch runs per text event, tested in the order user,
                            // inOrder, inChange. If more than one flag is true at once, the
                            // section listed first receives the text.
                            if (user) {
                                switch (currentTag) {
                                    case "Id_Utilizador":
                                        tag = 0;
                                        break;
                                    case "FotoPerfil":
                                        tag = 1;
                                        break;
                                    case "DataAtualizacao":
                                        tag = 2;
                                        break;
                                    // "Nome" here sets the contact's name, while under "alteracao"
                                    // it sets the change's name. Which one runs depends only on
                                    // the open section flag.
                                    case "Nome":
                                        tag = 3;
                                        break;
                                    case "Contato":
                                        tag = 4;
                                        break;
                                    case "Ideologia":
                                        tag = 5;
                                        break;
                                    case "Intolerancia":
                                        tag = 6;
                                        break;
                                    case "Frequencia":
                                        tag = 7;
                                        break;
                                    case "CodigoCartao":
                                        tag = 8;
                                        break;
                                    case "Promocao":
                                        tag = 9;
                                        break;
                                    case "ALaCart":
                                        tag = 10;
                                        break;
                                    case "Bebida":
                                        tag = 11;
                                        break;
                                    case "Sobemesa":
                                        tag = 12;
                                        break;
                                    case "Cafe":
                                        tag = 13;
                                        break;
                                    case "Menu":
                                        tag = 14;
                                        break;
                                    case "Observacoes":
                                        tag = 15;
                                        break;
                                    default:
                                        tag = -1;
                                        break;
                                }
                                switch (tag) {
                                    case 0:
                                        // Integer.parseInt throws NumberFormatException for empty,
                                        // decimal or padded text such as "12.0" or " 12". That
                                        // exception is not in the catch list, so it propagates out
                                        // of this method instead of returning null.
                                        contact.setUserId(Integer.parseInt(xpp.getText()));
                                        break;
                                    case 1:
                                        contact.setProfilePhoto(xpp.getText());
                                        break;
                                    case 2:
                                        contact.setUpdateDate(xpp.getText());
                                        break;
                                    case 3:
                                        contact.setName(xpp.getText());
                                        break;
                                    case 4:
                                        contact.setContact(xpp.getText());
                                        break;
                                    case 5:
                                        // Ideologia, Intolerancia, Frequencia, CodigoCartao and
                                        // Promocao are all stored as integers, so the same
                                        // NumberFormatException rule applies to each of them.
                                        contact.setIdeology(Integer.parseInt(xpp.getText()));
                                        break;
                                    case 6:
                                        contact.setIntolerance(Integer.parseInt(xpp.getText()));
                                        break;
                                    case 7:
                                        contact.setFrequency(Integer.parseInt(xpp.getText()));
                                        break;
                                    case 8:
                                        contact.setCardCode(Integer.parseInt(xpp.getText()));
                                        break;
                                    case 9:
                                        contact.setPromotion(Integer.parseInt(xpp.getText()));
                                        break;
                                    case 10:
                                        // Boolean.parseBoolean never throws: only "true" in any
                                        // letter case gives true, and "1", "sim" or empty text
                                        // give false.
                                        contact.setALaCart(Boolean.parseBoolean(xpp.getText()));
                                        break;
                                    case 11:
                                        contact.setDrink(Boolean.parseBoolean(xpp.getText()));
                                        break;
                                    case 12:
                                        contact.setDessert(Boolean.parseBoolean(xpp.getText()));
                                        break;
                                    case 13:
                                        contact.setCoffee(Boolean.parseBoolean(xpp.getText()));
                                        break;
                                    case 14:
                                        contact.setMenu(Boolean.parseBoolean(xpp.getText()));
                                        break;
                                    case 15:
                                        // The observations text is stored exactly as the parser
                                        // reports it, with no trimming.
                                        contact.setObservations(xpp.getText());
                                        break;
                                }
                            } else if (inOrder) {
                                // The order section recognises 23 element names, cases 0 to 22.
                                // Any other child, including names listed only for other sections
                                // such as "Id_Alteracao" or "Nome", gives -1 and is skipped.
                                switch (currentTag) {
                                    case "Id_Pedido":
                                        tag = 0;
                                        break;
                                    case "Id_Pedido_Sequencial":
                                        tag = 1;
                                        break;
                                    case "Id_Cartao":
                                        tag = 2;
                                        break;
                                    case "Id_Cliente":
                                        tag = 3;
                                        break;
                                    case "Id_Artigo":
                                        tag = 4;
                                        break;
                                    case "Quantidade":
                                        tag = 5;
                                        break;
                                    case "Valor":
                                        tag = 6;
                                        break;
                                    case "Bar":
                                        tag = 7;
                                        break;
                                    case "Observacoes":
                                        tag = 8;
                                        break;
                                    case "Id_Funcionario":
                                        tag = 9;
                                        break;
                                    case "Estado":
                                        tag = 10;
                                        break;
                                    case "IdUtilizadorRecebe":
                                        tag = 11;
                                        break;
                                    case "Nome_Artigo":
                                        tag = 12;
                                        break;
                                    // "Data" also exists in the alteracao section. Under "pedido"
                                    // it goes to the order as text, with no date parsing.
                                    case "Data":
                                        tag = 13;
                                        break;
                                    case "Id_FuncionarioCartao":
                                        tag = 14;
                                        break;
                                    case "NomeFuncionario":
                                        tag = 15;
                                        break;
                                    case "FotoPerfilFuncionario":
                                        tag = 16;
                                        break;
                                    case "DataAtualizacaoFuncionario":
                                        tag = 17;
                                        break;
                                    case "NomeFuncionarioCartao":
                                        tag = 18;
                                        break;
                                    case "FotoFuncionarioCartao":
                                        tag = 19;
                                        break;
                                    case "DataAtualizacaoFuncionarioCartao":
                                        tag = 20;
                                        break;
                                    case "TipoUnidadeMedida":
                                        tag = 21;
                                        break;
                                    case "UnidadeMedida":
                                        tag = 22;
                                        break;
                                    default:
                                        tag = -1;
                                        break;
                                }
                                switch (tag) {
                                    case 0:
                                        // Same parse rule as the contact's integers: non-numeric
                                        // text throws NumberFormatException out of the method.
                                        order.setOrderId(Integer.parseInt(xpp.getText()));
                                        break;
                                    case 1:
                                        order.setSequentialOrderId(Integer.parseInt(xpp.getText()));
                                        break;
                                    case 2:
                                        order.setCardId(Integer.parseInt(xpp.getText()));
                                        break;
                                    case 3:
                                        order.setClientId(Integer.parseInt(xpp.getText()));
                                        break;
                                    case 4:
                                        order.setArticleId(Integer.parseInt(xpp.getText()));
                                        break;
                                    case 5:
                                        order.setQuantity(Integer.parseInt(xpp.getText()));
                                        break;
                                    case 6:
                                        // Double.parseDouble accepts "12.5" or "1e2" but throws
                                        // NumberFormatException for a comma decimal such as
                                        // "12,5", which is not caught here.
                                        order.setValue(Double.parseDouble(xpp.getText()));
                                        break;
                                    case 7:
                                        order.setBar(Integer.parseInt(xpp.getText()));
                                        break;
                                    case 8:
                                        order.setObservations(xpp.getText());
                                        break;
                                    case 9:
                                        order.setEmployeeId(Integer.parseInt(xpp.getText()));
                                        break;
                                    case 10:
                                        // Estado is kept as a string, here and in the change
                                        // section, so no state value is checked against a fixed
                                        // set.
                                        order.setState(xpp.getText());
                                        break;
                                    case 11:
                                        order.setReceivingUserId(Integer.parseInt(xpp.getText()));
                                        break;
                                    case 12:
                                        order.setArticleName(xpp.getText());
                                        break;
                                    case 13:
                                        order.setDate(xpp.getText());
                                        break;
                                    case 14:
                                        order.setCardEmployeeId(Integer.parseInt(xpp.getText()));
                                        break;
                                    case 15:
                                        order.setEmployeeName(xpp.getText());
                                        break;
                                    case 16:
                                        order.setEmployeeProfilePhoto(xpp.getText());
                                        break;
                                    case 17:
                                        order.setEmployeeUpdateDate(xpp.getText());
                                        break;
                                    case 18:
                                        order.setCardEmployeeName(xpp.getText());
                                        break;
                                    case 19:
                                        order.setCardEmployeePhoto(xpp.getText());
                                        break;
                                    case 20:
                                        order.setCardEmployeeUpdateDate(xpp.getText());
                                        break;
                                    case 21:
                                        // TipoUnidadeMedida is parsed as int while UnidadeMedida
                                        // below is parsed as double. For example, "0.5" is
                                        // accepted only for the latter.
                                        order.setMeasureUnitType(Integer.parseInt(xpp.getText()));
                                        break;
                                    case 22:
                                        order.setMeasureUnit(Double.parseDouble(xpp.getText()));
                                        break;
                                }
                            } else if (inChange) {
                                switch (currentTag) {
                                    case "Id_Alteracao":
                                        tag = 0;
                                        break;
                                    // "Id_Pedido", "Data", "Estado" and "Nome" also appear in
                                    // other sections. Here they fill the change because inChange is
                                    // set.
                                    case "Id_Pedido":
                                        tag = 1;
                                        break;
                                    case "Id_Funcionario":
                                        tag = 2;
                                        break;
                                    case "Data":
                                        tag = 3;
                                        break;
                                    case "Estado":
                                        tag = 4;
                                        break;
                                    case "Nome":
                                        tag = 5;
                                        break;
                                    default:
                                        tag = -1;
                                        break;
                                }
                                switch (tag) {
                                    case 0:
                                        // Id_Alteracao identifies the change. The order it refers
                                        // to comes from the Id_Pedido case as a plain integer, not
                                        // as a link to an Order in the orders list.
                                        change.setChangeId(Integer.parseInt(xpp.getText()));
                                        break;
                                    case 1:
                                        change.setOrderId(Integer.parseInt(xpp.getText()));
                                        break;
                                    case 2:
                                        change.setEmployeeId(Integer.parseInt(xpp.getText()));
                                        break;
                                    case 3:
                                        change.setDate(xpp.getText());
                                        break;
                                    case 4:
                                        change.setState(xpp.getText());
                                        break;
                                    case 5:
                                        change.setName(xpp.getText());
                                        break;
                                }
                            }
                        }
                        break;
                    case XmlPullParser.END_TAG:                 // Se encontrar um fecho de tag...
                        // The end tag name is read into currentTag so this switch can close the
                        // matching section; other end tags fall through to the clearing below.
                        currentTag = xpp.getName();
                        switch (currentTag) {
                            case "utilizador":
                                // isInsideChild is cleared by whichever section closes, without
                                // checking whether another section flag is still true.
                                isInsideChild = user = false;       // Se for a tag origem...
                                break;
                            case "pedido":
                                isInsideChild = inOrder = false;    // Se for a tag origem...
                                break;
                            case "alteracao":
                                isInsideChild = inChange = false;   // Se for a tag origem...
                                break;
                        }
                        // For example, after </Valor> the newline and indentation before the next
                        // child arrive as TEXT with an empty currentTag. They match no case, so
                        // Valor is not parsed again from whitespace.
                        currentTag = "";                            // Fecha a tag para evitar duplicados
                        break;
                }
                // Obtenção do próximo evento ao longo do parse
                event = xpp.next();
            }

            // Assemblagem da estrutura devolvida no método
            return new ParsedUserOrders(orders, changes, contact);

        } catch (IOException | XmlPullParserException e) {

            // Em caso de erro, escreve a stack trace no log com a tag "ParserError".
            Log.e("ParserError", AppHelper.getInstance().getStackTraceString(e));
        }

        // Reached only through the catch above, after the stack trace is logged. Callers cannot
        // tell this null from the null-xml result.
        return null;
    }
}
