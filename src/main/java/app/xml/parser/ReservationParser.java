/*
 * Converts an XML string into a list of Reservation objects in one XmlPullParser pass. A "reserva"
 * start tag appends a new Reservation. While that element is open, each text event is written to
 * the field chosen by the name of the last opened tag. Unrecognised tags inside a reserva are
 * logged as warnings rather than stopping the parse. Null input or a parser or I/O error gives
 * null, and an empty list means no reserva was found.
 */
package app.xml.parser;

import android.util.Log;

import app.models.Reservation;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

import pt.tous.tousfuncionarios.classes.utils.AppHelper;

/**
 * No fields; every call to parseReservations starts from fresh local state.
 */
public class ReservationParser {

    public ReservationParser() {
    }

    /**
     * Integer fields use Integer.parseInt, whose NumberFormatException on non-numeric text is not
     * caught by this method.
     */
    public ArrayList<Reservation> parseReservations(String xml) {

        // reserva is true from the reserva start tag to its end tag and gates every field
        // assignment.
        boolean reserva = false;
        Reservation reservation = null;
        String currentParam = "";
        int eventType;

        if (xml != null) {
            try {

                ArrayList<Reservation> reservations = new ArrayList<>();

                XmlPullParserFactory pullParserFactory = XmlPullParserFactory.newInstance();
                XmlPullParser parser = pullParserFactory.newPullParser();
                parser.setInput(new StringReader(xml));

                eventType = parser.getEventType();

                while (eventType != XmlPullParser.END_DOCUMENT) {

                    switch (eventType) {
                        case XmlPullParser.START_TAG:
                            currentParam = parser.getName();
                            // Only the reserva tag starts a new object; a reservation is added
                            // before its fields are read, so it appears in the list even if none
                            // are set.
                            switch (currentParam) {
                                case "reserva":
                                    reservation = new Reservation();
                                    reservations.add(reservation);
                                    reserva = true;
                                    break;
                            }
                            break;

                        case XmlPullParser.TEXT:
                            if (reserva) {
                                switch (currentParam) {
                                    case "Id_Reserva":
                                        // For
                                        // <reserva><Id_Reserva>7</Id_Reserva><Pax>4</Pax></reserva>
                                        // the same Reservation gets id 7 and then pax 4.
                                        reservation.setIdReserva(Integer.parseInt(parser.getText()));
                                        break;
                                    // Date and time values such as Data_Registo and Hora_Reserva
                                    // are kept as the raw text.
                                    case "Data_Registo":
                                        reservation.setDataRegisto(parser.getText());
                                        break;
                                    case "Id_Funcionario":
                                        reservation.setIdFuncionario(Integer.parseInt(parser.getText()));
                                        break;
                                    case "Id_Mesa":
                                        reservation.setIdMesa(Integer.parseInt(parser.getText()));
                                        break;
                                    case "Hora_Reserva":
                                        reservation.setHoraReserva(parser.getText());
                                        break;
                                    case "Id_Utilizador":
                                        reservation.setIdUtilizador(Integer.parseInt(parser.getText()));
                                        break;
                                    // Both tag names fill the same field; if a reservation has
                                    // both, the one that appears later in the XML is kept.
                                    case "Nome":
                                    case "Nome_Utilizador":
                                        reservation.setNome(parser.getText());
                                        break;
                                    case "Observacoes":
                                        reservation.setObservacoes(parser.getText());
                                        break;
                                    case "Origem_Reserva":
                                        reservation.setOrigemReserva(Integer.parseInt(parser.getText()));
                                        break;
                                    case "Pax":
                                        reservation.setPax(Integer.parseInt(parser.getText()));
                                        break;
                                    case "Atendido":
                                        reservation.setAtendido(Integer.parseInt(parser.getText()));
                                        break;
                                    case "Ideologia":
                                        reservation.setIdeologia(Integer.parseInt(parser.getText()));
                                        break;
                                    case "Intolerancia":
                                        reservation.setIntolerancia(Integer.parseInt(parser.getText()));
                                        break;
                                    case "Bar":
                                        reservation.setBar(Integer.parseInt(parser.getText()));
                                        break;
                                    case "FotoPerfil":
                                        reservation.setFotoPerfil(parser.getText());
                                        break;
                                    case "DataAtualizacao":
                                        reservation.setDataAtualizacao(parser.getText());
                                        break;
                                    case "Contato":
                                        reservation.setContato(parser.getText());
                                        break;
                                    // An empty currentParam means the last tag has already closed,
                                    // so text between elements is not reported; any other unknown
                                    // name is logged, including reserva itself if text comes
                                    // straight after its start tag.
                                    default:
                                        if (!currentParam.equals("")) {
                                            Log.w("ParserWarnning", "Parametro não encontrado: " + currentParam);
                                        }
                                        break;
                                }
                            }
                            break;
                        case XmlPullParser.END_TAG:
                            // Only closing reserva changes state; closing a field tag just clears
                            // currentParam below.
                            switch (parser.getName()) {
                                case "reserva":
                                    reserva = false;
                                    break;
                            }
                            // Clearing currentParam here lets the default branch tell text between
                            // elements from text inside an unknown tag.
                            currentParam = "";
                            break;
                    }

                    eventType = parser.next();
                }

                return reservations;

            } catch (XmlPullParserException | IOException e) {
                // Errors are logged with their stack trace, and any partly filled list is dropped.
                Log.e("ParserError", AppHelper.getInstance().getStackTraceString(e));
                return null;
            }
        } else
            return null;
    }
}
