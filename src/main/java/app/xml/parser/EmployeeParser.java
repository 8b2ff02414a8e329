/*
 * Builds one Employee from an XML response by matching the text of each child of funcionario to a
 * field through the last start-tag name. The Id_Funcionario value doubles as a status: -1 or 0
 * shows a Toast through the given context and ends parsing with null. Null input, a parse error,
 * or a response with no funcionario also yields null.
 */
package app.xml.parser;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;
import android.widget.Toast;

import java.io.IOException;
import java.io.StringReader;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

import app.models.Employee;
import pt.tous.tousfuncionarios.R;
import pt.tous.tousfuncionarios.classes.utils.AppHelper;

public class EmployeeParser {

	/**
	 * The context is used both for SharedPreferences and for the Toast messages, so it has to
	 * support both.
	 */
	public Employee parse(Context context, String xmlResposta) {

		if (xmlResposta != null) {
			try {
				String getNome = ""; 							// Nó que se encontra o XML
				boolean isFuncionario = false;
				Employee employee=null; 						// Objecto devolvido

				// Obtenção do parser
				XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
				XmlPullParser parser = factory.newPullParser();
				parser.setInput(new StringReader(xmlResposta));
				// Referência à Shared Preferences
				SharedPreferences dados = context.getSharedPreferences("Dados", Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = dados.edit();

				// Obtém o primeiro evento
				int parserEvent = parser.getEventType();
				// Enquanto o fim do XML não for alcançado
				while (parserEvent != XmlPullParser.END_DOCUMENT) {
					// Consoante o tipo de evento
					switch (parserEvent) {

						case XmlPullParser.START_TAG:
						{
							getNome = parser.getName();

							// Início do funcionário
							if (getNome.equals("funcionario")) {
								isFuncionario = true;
								// A second funcionario start tag replaces the Employee built so
								// far.
								employee = new Employee();
							}
							break;
						}

						case XmlPullParser.END_TAG:
						{
							String dadosFuncionario = parser.getName();

							// Fim do funcionário (Grava nas preferências)
							if (dadosFuncionario.equals("funcionario")) {
								isFuncionario = false;
								editor.apply();
							}
							// Cleared so that trailing whitespace after an end tag is not written
							// into the previous field.
							getNome = "";
							break;
						}
						case XmlPullParser.TEXT:
						{
							if(isFuncionario) {
								int valor;
								switch (getNome) {
									case "Id_Funcionario":
										// The returns below leave the loop at once, so fields
										// after Id_Funcionario are never read for a rejected id. A
										// value such as 7 is stored and parsing continues.
										// Non-numeric text throws NumberFormatException here.
										valor = Integer.parseInt(parser.getText());

										// Para o login devolve -1 se credenciais inválidas ou 0
										// caso o funcionário não pertencer ao parceiro
										if (valor == -1) {
											Toast.makeText(context, R.string.emailPasswordErradas, Toast.LENGTH_LONG).show();
											return null;
										} else if (valor == 0) {
											Toast.makeText(context, R.string.funcionarioNaoPertenceParceiro, Toast.LENGTH_LONG).show();
											return null;
										} else
											employee.setId(valor);
										break;
									case "Nome":
										employee.setName(parser.getText());
										break;
									case "Email":
										employee.setEmail(parser.getText());
										break;
									case "FotoPerfil":
										employee.setPhoto(parser.getText());
										break;
									case "Token":
										employee.setToken(parser.getText());
										break;
									case "CodigoRapido":
										// CodigoRapido is stored as an int, so "0042" becomes 42.
										// Non-numeric text throws an uncaught
										// NumberFormatException.
										employee.setQuickCode(Integer.parseInt(parser.getText()));
										break;
									case "DataAtualizacao":
										employee.setUpdateDate(parser.getText());
										break;
								}
							}
							break;
						}
					}
					parserEvent = parser.next();
				}
				return employee;
			}
			catch(XmlPullParserException | IOException e){
				// Gravar o erro
				Log.e("ParserError", AppHelper.getInstance().getStackTraceString(e));
			}
		}
		return null;
	}
}
