/*
 * Parses a floor-plan response into a ReservationsData holding five lists: bars, reservations,
 * floors, occupations and 360 photos. One pass of an XmlPullParser creates a model object on each
 * bar, reserva, piso, ocupacao or foto360 start tag and adds it to its list at once, and later
 * text events fill it. Three things decide which object receives a text event: the per-kind flags
 * kept on the instance, a shared isDivision flag and the last start-tag name. Null input or an XML
 * or IO error returns null instead of the container.
 */
package app.xml.parser;

import android.util.Log;

import app.models.Bar;
import app.models.Floor;
import app.models.Occupation;
import app.models.Photo;
import app.models.Reservation;
import app.models.ReservationsData;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

import pt.tous.tousfuncionarios.classes.utils.AppHelper;

public class FloorPlanParser {
	/**
	 * These flags are instance fields, set false only in the constructor and cleared only by the
	 * matching end tag. Their values therefore carry over between parse calls on the same
	 * FloorPlanParser.
	 */
	private Boolean inBar, inReserva, inPiso, inOcupacao, inFoto360;

	public FloorPlanParser() {
		inBar = false;
		inReserva = false;
		inPiso = false;
		inOcupacao = false;
		inFoto360 = false;
	}

	public ReservationsData parse(String xmlResposta){
		// Listagens a ser enviadas
		ArrayList<Bar> barList = new ArrayList<>();
		ArrayList<Reservation> reservationList = new ArrayList<>();
		ArrayList<Floor> floorList = new ArrayList<>();
		ArrayList<Occupation> occupationList = new ArrayList<>();
		ArrayList<Photo> photoList = new ArrayList<>();

		if(xmlResposta != null) {
			try {
				Reservation reservation = null;
				Bar bar = null;
				Floor floor = null;
				Occupation occupation = null;
				Photo photo = null;

				String getNome = ""; 							// Nó que se encontra o XML
				// One flag serves all five kinds. Any closing division tag clears it, so text is
				// ignored until the next division starts, even while an outer division flag is
				// still true.
				boolean isDivision = false; 					// Verificar se está em bar, reserva, piso, ocupacao ou foto360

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
						case XmlPullParser.START_TAG: {
							// Every start tag, division or field, replaces getNome. Only the five
							// division names below also create an object.
							getNome = parser.getName();

							// Após a atribuição do nome vê em que nó está

							switch (getNome) {
								case "bar":
									inBar = true;
									isDivision = true;
									bar = new Bar();
									barList.add(bar);
									break;
								case "reserva":
									inReserva = true;
									isDivision = true;
									reservation = new Reservation();
									reservationList.add(reservation);
									break;
								case "piso":
									inPiso = true;
									isDivision = true;
									floor = new Floor();
									floorList.add(floor);
									break;
								case "ocupacao":
									inOcupacao = true;
									isDivision = true;
									occupation = new Occupation();
									occupationList.add(occupation);
									break;
								case "foto360":
									inFoto360 = true;
									isDivision = true;
									photo = new Photo();
									photoList.add(photo);
									break;
							}

							break;
						}

						// Fim de um nó
						case XmlPullParser.END_TAG: {
							String setNome = parser.getName();

							// Terminou o nó
							switch (setNome) {
								case "bar":
									inBar = false;
									isDivision = false;
									break;
								case "reserva":
									inReserva = false;
									isDivision = false;
									break;
								case "piso":
									inPiso = false;
									isDivision = false;
									break;
								case "ocupacao":
									inOcupacao = false;
									isDivision = false;
									break;
								case "foto360":
									inFoto360 = false;
									isDivision = false;
									break;
							}
							// With the name cleared, whitespace after a closing tag reaches the
							// default branch with an empty name, and the warning check skips it.
							getNome = "";
							break;
						}

						// Conteúdo de um nó
						case XmlPullParser.TEXT: {
							// Caso seja alguma das divisões inicia a sua análise
							if (isDivision) {
								// The flags are tested in a fixed order. If kinds nest, say a
								// reserva inside a bar, text goes to the bar and the reserva stays
								// empty.
								if (inBar) {
									switch (getNome) {
										case "Id_Bar":
											bar.setBarId(Integer.parseInt(parser.getText()));
											break;
										case "Id_Piso":
											bar.setFloorId(Integer.parseInt(parser.getText()));
											break;
										case "Bar":
											bar.setName(parser.getText());
											break;
										case "FotoBar":
											bar.setPhoto(parser.getText());
											break;
										case "DataAtualizacao":
											bar.setUpdateDate(parser.getText());
											break;
										case "Maximo":
											bar.setMaximum(Integer.parseInt(parser.getText()));
											break;
										// Horizontal, Vertical, PagoActo and VIP are kept as raw
										// text with no conversion.
										case "Horizontal":
											bar.setHorizontal(parser.getText());
											break;
										case "Vertical":
											bar.setVertical(parser.getText());
											break;
										case "PagoActo":
											bar.setPayOnArrival(parser.getText());
											break;
										case "VIP":
											bar.setVip(parser.getText());
											break;
										default:
											// Unknown tags are logged and parsing goes on. Only
											// the bar and reserva branches warn this way.
											if (!getNome.equals(""))
												// Gravar o warning
												Log.w("ParserWarnning", "Parametro não encontrado: " + getNome);
									}
								}
								else if (inReserva) {
									switch (getNome) {
										case "Id_Reserva":
											reservation.setReservationId(Integer.parseInt(parser.getText()));
											break;
										case "Id_Utilizador":
											reservation.setUserId(Integer.parseInt(parser.getText()));
											break;
										case "Nome_Utilizador":
											// Nome_Utilizador and Nome both call setName, so
											// whichever comes later inside the reserva wins.
											reservation.setName(parser.getText());
											break;
										case "FotoPerfil":
											reservation.setPhoto(parser.getText());
											break;
										case "Contato":
											reservation.setContact(parser.getText());
											break;
										case "Id_Mesa":
											reservation.setTableId(Integer.parseInt(parser.getText()));
											break;
										case "Id_Funcionario":
											reservation.setEmployeeId(Integer.parseInt(parser.getText()));
											break;
										case "Nome":
											reservation.setName(parser.getText());
											break;
										case "DataAtualizacao":
											reservation.setUpdateDate(parser.getText());
											break;
										case "Data_Registo":
											reservation.setRegistrationDate(parser.getText());
											break;
										case "Hora_Reserva":
											reservation.setReservationTime(parser.getText());
											break;
										case "Pax":
											reservation.setPax(Integer.parseInt(parser.getText()));
											break;
										case "Atendido":
											// Atendido, Origem_Reserva, Intolerancia and Ideologia
											// are kept as integers. Non-numeric text throws
											// NumberFormatException, which is not caught here.
											reservation.setAttended(Integer.parseInt(parser.getText()));
											break;
										case "Observacoes":
											reservation.setNotes(parser.getText());
											break;
										case "Origem_Reserva":
											reservation.setOrigin(Integer.parseInt(parser.getText()));
											break;
										case "Intolerancia":
											reservation.setIntolerance(Integer.parseInt(parser.getText()));
											break;
										case "Ideologia":
											reservation.setIdeology(Integer.parseInt(parser.getText()));
											break;
										case "Bar":
											// Inside a reserva, Bar is the table's number; inside
											// a bar element it is the name.
											reservation.setBar(Integer.parseInt(parser.getText()));
											break;
										default:
											if (!getNome.equals(""))
												// Gravar o warning
												Log.w("ParserWarnning", "Parametro não encontrado: " + getNome);
									}
								}
								else if (inPiso) {
									// The floor, occupation and photo branches have no default, so
									// unknown tags there are skipped without a warning.
									switch (getNome) {
										case "Id_Piso":
											floor.setFloorId(Integer.parseInt(parser.getText()));
											break;
										case "Nome_Piso":
											floor.setFloorName(parser.getText());
											break;
										case "DataAtualizacao":
											floor.setUpdateDate(parser.getText());
											break;
										case "DataAtualizacao360":
											floor.setUpdateDate360(parser.getText());
											break;
										case "Planta":
											floor.setFloorPlan(parser.getText());
											break;
										// Foto360 as a child of piso fills the floor. The
										// lowercase foto360 element starts a Photo instead,
										// because tag matching is case-sensitive.
										case "Foto360":
											floor.setPhoto360(parser.getText());
											break;
									}
								}
								else if (inOcupacao) {
									switch(getNome) {
										case "Id_Mesa":
											occupation.setTableId(Integer.parseInt(parser.getText()));
											break;
										case "DataCriacao":
											occupation.setCreationDate(parser.getText());
											break;
									}
								}
								else if (inFoto360) {
									switch (getNome) {
										case "Id_Foto":
											photo.setPhotoId(Integer.parseInt(parser.getText()));
											break;
										case "Id_Piso":
											photo.setFloorId(Integer.parseInt(parser.getText()));
											break;
										// This is the same Foto360 child name as in piso, but here
										// inFoto360 routes it to the Photo.
										case "Foto360":
											photo.setPhoto(parser.getText());
											break;
										case "DataAtualizacao":
											photo.setUpdateDate(parser.getText());
											break;
										case "Horizontal":
											photo.setHorizontal(parser.getText());
											break;
										case "Vertical":
											photo.setVertical(parser.getText());
											break;
									}
								}
							}
							break;
						}
					}
					parserEvent = parser.next();
				}
				// Lists may be empty. Null is returned only for null input or a parse error.
				return new ReservationsData(barList,reservationList,floorList,occupationList,photoList);
			}
			catch(XmlPullParserException | IOException e) {
				// Gravar o erro
				Log.e("ParserError", AppHelper.getInstance().getStackTraceString(e));
			}
		}
		// Reached for null input, or after an XmlPullParserException or IOException has been
		// logged.
		return null;
	}
}
