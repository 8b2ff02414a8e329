/*
 * Turns an order-sync XML string into an OrderSyncData holding a list of TableDiner objects and a
 * list of Order objects. A mesa or pedido start tag creates a new object and appends it to its
 * list at once. TEXT events are then routed by the name of the last start tag into that object's
 * setters, and the matching end tag closes the section. Nothing is saved elsewhere; the filled
 * OrderSyncData is the whole result.
 */
package app.xml.parser;

import android.util.Log;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

import app.models.OrderSyncData;
import app.models.Order;
import app.models.TableDiner;
import pt.tous.tousfuncionarios.classes.utils.AppHelper;

public class OrderXmlParser {
    /**
     * Returns null for null input or malformed XML.
     */
    public OrderSyncData parse(String orderXml) {
        try {
            if (orderXml != null) {

                //Created version of models to receive xml data.
                OrderSyncData osd = new OrderSyncData();
                // The lists are attached to osd before parsing, so objects appended during the
                // loop are already part of the returned result.
                ArrayList<TableDiner> mesasVer = new ArrayList<>();
                ArrayList<Order> pedidosVer = new ArrayList<>();
                osd.setTables(mesasVer);
                osd.setOrders(pedidosVer);

                //Create pull parser from xml pull parser factory.
                XmlPullParserFactory orderXmlFactoryObject = XmlPullParserFactory.newInstance();
                XmlPullParser orderPullParser = orderXmlFactoryObject.newPullParser();
                orderPullParser.setInput(new StringReader(orderXml));
                int event = orderPullParser.getEventType();
                // Despite its name, text holds the current element name, not its content.
                String text = "";
                // The flags are locals, so each call starts with them cleared and one instance can
                // be reused.
                boolean estadoTagMesa = false, estadoTagPedido = false, inTag = false;

                TableDiner mesa = null;
                Order pedido = null;

                while (event != XmlPullParser.END_DOCUMENT) {
                    switch (event) {
                        case XmlPullParser.START_DOCUMENT:
                            break;
                        case XmlPullParser.START_TAG:
                            text = orderPullParser.getName();
                            if (text.equals("mesa")) {
                                estadoTagMesa = true;
                                inTag = true;
                                // Appended at the start tag, so an empty mesa element still yields
                                // a TableDiner with default field values.
                                mesa = new TableDiner();
                                mesasVer.add(mesa);
                            } else if (text.equals("pedido")) {
                                estadoTagPedido = true;
                                inTag = true;
                                pedido = new Order();
                                pedidosVer.add(pedido);
                            }
                            break;
                        case XmlPullParser.TEXT:
                            // Tables are tested before orders, so a pedido nested inside a mesa
                            // would feed the table; names shared by both, such as Nome, Bar and
                            // Id_Cartao, are told apart only by these flags.
                            if (inTag && estadoTagMesa) {
                                if (text.equals("Id_Mesa")) {
                                    mesa.setTableId(Integer.parseInt(orderPullParser.getText()));
                                } else if (text.equals("Nome")) {
                                    mesa.setName(orderPullParser.getText());
                                } else if (text.equals("Bar")) {
                                    mesa.setBar(Integer.parseInt(orderPullParser.getText()));
                                } else if (text.equals("Id_Cartao")) {
                                    mesa.setCardId(Integer.parseInt(orderPullParser.getText()));
                                } else if (text.equals("Id_Utilizador")) {
                                    mesa.setUserId(Integer.parseInt(orderPullParser.getText()));
                                } else if (text.equals("Id_Funcionario")) {
                                    mesa.setEmployeeId(Integer.parseInt(orderPullParser.getText()));
                                } else if (text.equals("NaoIncomodar")) {
                                    // Boolean.parseBoolean yields true only for "true" in any
                                    // letter case; "1" or any other text gives false.
                                    mesa.setDoNotDisturb(Boolean.parseBoolean(orderPullParser.getText()));
                                }
                            } else if (inTag && estadoTagPedido) {
                                if (text.equals("Id_Pedido")) {
                                    pedido.setOrderId(Integer.parseInt(orderPullParser.getText()));
                                } else if (text.equals("Bar")) {
                                    pedido.setBar(Integer.parseInt(orderPullParser.getText()));
                                } else if (text.equals("Id_Artigo")) {
                                    pedido.setArticleId(Integer.parseInt(orderPullParser.getText()));
                                } else if (text.equals("Id_Cliente")) {
                                    pedido.setClientId(Integer.parseInt(orderPullParser.getText()));
                                } else if (text.equals("Id_Cartao")) {
                                    pedido.setCardId(Integer.parseInt(orderPullParser.getText()));
                                } else if (text.equals("Id_Funcionario")) {
                                    pedido.setEmployeeId(Integer.parseInt(orderPullParser.getText()));
                                } else if (text.equals("Valor")) {
                                    // Double.parseDouble expects a dot separator; a comma, like a
                                    // non-numeric id, throws NumberFormatException, which the
                                    // catch below does not handle.
                                    pedido.setValue(Double.parseDouble(orderPullParser.getText()));
                                } else if (text.equals("Observacoes")) {
                                    pedido.setNotes(orderPullParser.getText());
                                } else if (text.equals("Estado")) {
                                    pedido.setState(orderPullParser.getText());
                                } else if (text.equals("DataAtualizacao")) {
                                    pedido.setUpdateDate(orderPullParser.getText());
                                } else if (text.equals("Data")) {
                                    pedido.setDate(orderPullParser.getText());
                                } else if (text.equals("Quantidade")) {
                                    pedido.setQuantity(Integer.parseInt(orderPullParser.getText()));
                                } else if (text.equals("Nome_Artigo")) {
                                    pedido.setArticleName(orderPullParser.getText());
                                } else if (text.equals("Nome")) {
                                    pedido.setName(orderPullParser.getText());
                                } else if (text.equals("FotoPerfil")) {
                                    pedido.setProfilePhoto(orderPullParser.getText());
                                }
                            }
                            break;
                        case XmlPullParser.END_TAG:
                            if (orderPullParser.getName().equals("mesa")) {
                                estadoTagMesa = false;
                                inTag = false;
                            } else if (orderPullParser.getName().equals("pedido")) {
                                estadoTagPedido = false;
                                inTag = false;
                            }
                            // Cleared so whitespace after a closing tag is not assigned to the
                            // previous field.
                            text = "";
                            break;
                    }
                    event = orderPullParser.next();
                }
                // Holds empty lists when the document has no mesa or pedido elements.
                return osd;
            }
        } catch (XmlPullParserException | IOException e) {
            Log.e("ParserError", AppHelper.getInstance().getStackTraceString(e));
        }
        return null;
    }
}
