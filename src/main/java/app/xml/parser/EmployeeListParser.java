/*
 * Turns an XML string into a list of Employee objects with a pull parser that walks start tags,
 * text and end tags in document order. A start tag records the current element name and, for
 * funcionario, starts a new employee. Text under a known child name is converted and stored on
 * that employee. An end tag clears the name and, for funcionario, stops collecting. For example,
 * <funcionario><Id_Funcionario>7</Id_Funcionario><Administrador>1</Administrador></funcionario>
 * gives one employee with id 7 and administrator true.
 */
package app.xml.parser;

import android.util.Log;

import app.models.Employee;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

import pt.tous.tousfuncionarios.classes.utils.AppHelper;

/**
 * Builds Employee objects from an XML string. Each "funcionario" element holds one employee's
 * fields as child elements.
 */
public class EmployeeListParser {

    public EmployeeListParser() {
    }

    /**
     * Returns null when xml is null or when parsing fails with XmlPullParserException or
     * IOException. Returns an empty list when no "funcionario" element appears.
     */
    public ArrayList<Employee> parseEmployees(String xml) {

        // True between a funcionario opening tag and its closing tag; text outside that span is
        // ignored, even if its element name matches a field.
        boolean funcionario = false;
        Employee employee = null;
        // Holds the name of the innermost open element. It is cleared on every closing tag so that
        // whitespace between elements is not read as a field value.
        String currentParam = "";
        int eventType;

        if (xml != null) {
            try {

                ArrayList<Employee> employees = new ArrayList<>();

                XmlPullParserFactory pullParserFactory = XmlPullParserFactory.newInstance();
                XmlPullParser parser = pullParserFactory.newPullParser();
                parser.setInput(new StringReader(xml));

                // The first event is START_DOCUMENT, which no case handles, so the loop simply
                // moves past it.
                eventType = parser.getEventType();

                while (eventType != XmlPullParser.END_DOCUMENT) {

                    switch (eventType) {
                        case XmlPullParser.START_TAG:
                            currentParam = parser.getName();
                            // A nested or repeated funcionario starts a fresh employee, and later
                            // text goes to the newest one.
                            if (currentParam.equals("funcionario")) {
                                employee = new Employee();
                                // The employee is added on its opening tag, so it stays in the
                                // list even if none of its fields are present.
                                employees.add(employee);
                                funcionario = true;
                            }
                            break;

                        case XmlPullParser.TEXT:
                            // This flag is set only after employee is assigned, so employee is
                            // never null inside this branch.
                            if (funcionario) {
                                // Element names not listed below have no case, so unknown children
                                // are skipped without error.
                                switch (currentParam) {
                                    case "Id_Funcionario":
                                        // Non-numeric text, including text with surrounding
                                        // whitespace, makes parseInt throw NumberFormatException.
                                        // The catch below does not cover that exception, so it
                                        // reaches the caller instead of producing null.
                                        employee.setIdFuncionario(Integer.parseInt(parser.getText()));
                                        break;
                                    case "Administrador":
                                        // Only the exact text "1" gives true. "true", "0" or " 1"
                                        // all give false.
                                        employee.setAdministrador(parser.getText().equals("1"));
                                        break;
                                    case "Bar":
                                        employee.setBar(parser.getText().equals("1"));
                                        break;
                                    case "Projecoes":
                                        employee.setProjecoes(parser.getText().equals("1"));
                                        break;
                                    case "Caixa":
                                        employee.setCaixa(parser.getText().equals("1"));
                                        break;
                                    case "Porteiro":
                                        employee.setPorteiro(parser.getText().equals("1"));
                                        break;
                                    case "FotoPerfil":
                                        // Strings are stored exactly as received, without
                                        // trimming.
                                        employee.setFotoPerfil(parser.getText());
                                        break;
                                    case "DataAtualizacao":
                                        employee.setDataAtualizacao(parser.getText());
                                        break;
                                    case "Nome":
                                        employee.setNome(parser.getText());
                                        break;
                                    case "Email":
                                        employee.setEmail(parser.getText());
                                        break;
                                }
                            }
                            break;

                        case XmlPullParser.END_TAG:
                            // Closing any other tag leaves the flag set, so the next sibling
                            // field's text is still read into the same employee.
                            if (parser.getName().equals("funcionario")) {
                                funcionario = false;
                            }
                            currentParam = "";
                            break;
                    }

                    eventType = parser.next();
                }

                // Reached only when the whole document has parsed; an error part-way discards the
                // employees read so far and returns null instead.
                return employees;

            } catch (XmlPullParserException | IOException e) {
                // Logs the full stack trace under the ParserError tag before returning null.
                Log.e("ParserError", AppHelper.getInstance().getStackTraceString(e));
                return null;
            }
        } else
            return null;
    }
}
