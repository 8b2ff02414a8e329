/*
 * Reads an employee XML response in one pass. Text inside funcionario is written to the Dados
 * shared preferences, and each cliente element becomes a Partner whose fields are filled from its
 * child text nodes. The current tag name and a section flag decide where each text node goes.
 * Preference writes are staged on one Editor and applied only when the funcionario end tag is
 * seen.
 */
package app.xml.parser;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import app.models.Partner;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

import pt.tous.tousfuncionarios.classes.utils.AppHelper;

/**
 * Holds no fields; each call creates its own parser, list and editor.
 */
public class FuncionarioXmlParser {

    // Employee fields are stored in shared preferences; each client becomes a Partner
    public ArrayList<Partner> parseFuncionarios(Context context, String response){
        // Returns null when response is null or the XML fails to parse, and logs the error.
        // Partners are returned in document order.
        if(response != null) {
            try {
                ArrayList<Partner> arrayList = new ArrayList<>();
                // Points at the Partner added last, so its text nodes fill the object already in
                // arrayList.
                Partner partner = null;

                boolean start = false;
                boolean funcionarioStart = false;
                boolean clienteStart = false;

                String name = "";

                XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
                XmlPullParser parser = factory.newPullParser();
                parser.setInput(new StringReader(response));

                SharedPreferences shared = context.getSharedPreferences("Dados", Context.MODE_PRIVATE);
                // One editor collects all writes, and nothing reaches the preferences until
                // apply() at </funcionario>; an exception thrown before that point leaves the
                // stored values unchanged.
                SharedPreferences.Editor editor = shared.edit();

                int eventType = parser.getEventType();
                while (eventType != XmlPullParser.END_DOCUMENT) {
                    switch (eventType) {
                        case XmlPullParser.START_TAG:
                            name = parser.getName();
                            if (name.equals("funcionario")) {
                                funcionarioStart = true;
                                start = true;
                            } else if (name.equals("cliente")) {
                                clienteStart = true;
                                start = true;
                                partner = new Partner();
                                // Added at its start tag, which keeps list order equal to document
                                // order before any field is set.
                                arrayList.add(partner);
                            }
                            break;

                        case XmlPullParser.TEXT:
                            if (start) {
                                // funcionarioStart is checked first, so Nome goes to the
                                // preferences while a funcionario section is open and goes to the
                                // Partner only otherwise.
                                if (funcionarioStart) {
                                    switch (name) {
                                        case "Nome":
                                            editor.putString("Nome", parser.getText());
                                            break;
                                        case "FotoPerfil":
                                            editor.putString("FotoPerfil", parser.getText());
                                            break;
                                        case "DataAtualizacao":
                                            // Stored under a key different from the tag name, so
                                            // readers of this value must use
                                            // DataAtualizacaoFotoFuncionario.
                                            editor.putString("DataAtualizacaoFotoFuncionario", parser.getText());
                                            break;
                                        case "CodigoRapido":
                                            // Integer.parseInt throws NumberFormatException on
                                            // non-numeric text, and the catch below does not cover
                                            // that type.
                                            editor.putInt("CodigoRapido", Integer.parseInt(parser.getText()));
                                            break;
                                    }
                                } else if (clienteStart) {
                                    switch (name) {
                                        case "Id_Cliente":
                                            // Integer fields take the text as a decimal number;
                                            // for example, text 15 sets 15.
                                            partner.setIdCliente(Integer.parseInt(parser.getText()));
                                            break;
                                        case "Id_Funcionario":
                                            partner.setIdFuncionario(Integer.parseInt(parser.getText()));
                                            break;
                                        case "Id_Relacao":
                                            partner.setIdRelacao(Integer.parseInt(parser.getText()));
                                            break;
                                        case "Administrador":
                                            partner.setAdministrador(Integer.parseInt(parser.getText()));
                                            break;
                                        case "Bar":
                                            partner.setBar(Integer.parseInt(parser.getText()));
                                            break;
                                        case "Projecoes":
                                            partner.setProjecoes(Integer.parseInt(parser.getText()));
                                            break;
                                        case "Caixa":
                                            partner.setCaixa(Integer.parseInt(parser.getText()));
                                            break;
                                        case "Porteiro":
                                            partner.setPorteiro(Integer.parseInt(parser.getText()));
                                            break;
                                        case "Nome":
                                            partner.setNome(parser.getText());
                                            break;
                                        case "Logotipo":
                                            partner.setLogotipo(parser.getText());
                                            break;
                                        case "Tipo_Cliente":
                                            partner.setTipoCliente(Integer.parseInt(parser.getText()));
                                            break;
                                        case "DataAtualizacaoLogo":
                                            partner.setDataAtualizacaoLogo(parser.getText());
                                            break;
                                    }
                                }
                            }
                            break;

                        case XmlPullParser.END_TAG:
                            if (parser.getName().equals("funcionario")) {
                                // apply() writes asynchronously; if several funcionario elements
                                // occur, each one applies, and later values overwrite earlier ones
                                // under the same keys.
                                editor.apply();
                                start = false;
                                funcionarioStart = false;
                            } else if (parser.getName().equals("cliente")) {
                                start = false;
                                clienteStart = false;
                            }
                            // Reset so that whitespace between elements is not read as the last
                            // leaf tag's value.
                            name = "";
                            break;
                    }
                    eventType = parser.next();
                }
                // An empty list when no cliente element appears.
                return arrayList;
            }catch (XmlPullParserException | IOException e) {
                // Logged under the ParserError tag, after which the method returns null.
                Log.e("ParserError", AppHelper.getInstance().getStackTraceString(e));
            }
        }
        return null;
    }
}
