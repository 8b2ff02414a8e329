/*
 * Reads a single Change from an XML response. An alteracao start tag creates the object, and the
 * text of its known child elements sets the fields, keyed by the last start-tag name. Null comes
 * back for null input, a parse error, or a response without any alteracao.
 */
package app.xml.parser;

import android.util.Log;

import java.io.IOException;
import java.io.StringReader;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

import app.models.Change;
import pt.tous.tousfuncionarios.classes.utils.AppHelper;

public class ChangeParser {

	public Change parse(String xmlResposta) {

		if (xmlResposta != null) {
			try {
				String getNome = ""; 							// Nó que se encontra o XML
				boolean isChange = false;
				Change change = null; 							// Objecto devolvido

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

						case XmlPullParser.START_TAG: {
							getNome = parser.getName();

							// Início da alteração
							if (getNome.equals("alteracao")) {
								isChange = true;
								// A later alteracao replaces the earlier object, so with several
								// only the last one is returned.
								change = new Change();
							}
							break;
						}

						case XmlPullParser.END_TAG: {
							String setNome = parser.getName();

							// Fim da alteração
							if (setNome.equals("alteracao")) {
								isChange = false;
							}
							// Cleared so that whitespace after a closing tag is not stored in the
							// element just closed.
							getNome = "";
							break;
						}

						case XmlPullParser.TEXT: {
							if(isChange) {
								switch (getNome) {
									case "Id_Alteracao":
										// Id fields use Integer.parseInt. Non-numeric text throws
										// NumberFormatException, which the catch clause does not
										// handle.
										change.setChangeId(Integer.parseInt(parser.getText()));
										break;
									case "Id_Pedido":
										change.setOrderId(Integer.parseInt(parser.getText()));
										break;
									case "Id_Funcionario":
										change.setEmployeeId(Integer.parseInt(parser.getText()));
										break;
									case "Data":
										change.setDate(parser.getText());
										break;
									case "Estado":
										change.setState(parser.getText());
										break;
									case "Nome":
										change.setName(parser.getText());
										break;

								}
							}
							break;
						}
					}
					parserEvent = parser.next();
				}
				return change;
			}
			catch(XmlPullParserException | IOException e){
				// Gravar o erro
				Log.e("ParserError", AppHelper.getInstance().getStackTraceString(e));
			}
		}
		return null;
	}
}
