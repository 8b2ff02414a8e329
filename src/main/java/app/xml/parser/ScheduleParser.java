/*
 * Reads the schedule response XML in one XmlPullParser pass. It builds a Schedule for each
 * "horario" and a Cancellation for each "encerramento", and writes the four "tempos" integers to
 * the "Dados" SharedPreferences. Three section flags record which element is open; on each text
 * event, the open section and the current element name pick a numeric case, which selects the
 * setter or putInt key. All Schedule objects are passed the one cancellations list, which keeps
 * growing until the end of the document. Preference writes are committed by apply() when "tempos"
 * closes, and only the schedule list is returned.
 */
package app.xml.parser;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import app.models.Cancellation;
import app.models.Schedule;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

import pt.tous.tousfuncionarios.classes.utils.AppHelper;

/**
 * Classe com o método de parse do xml de resposta dos horários.
 */
public class ScheduleParser {

    // A mesma lógica aplicada à classe EventParser vai ser aqui aplicada.
    public ArrayList<Schedule> parseSchedule(String xml, Context context) {

        // A null xml returns before the context is touched, so the context is only used for
        // non-null input.
        if (xml == null) {
            return null;
        }

        try {

            final ArrayList<Schedule> schedules = new ArrayList<>();
            // A single list serves the whole document. It is not returned by itself and is
            // reachable only through the Schedule objects it is passed to.
            final ArrayList<Cancellation> cancellations = new ArrayList<>();
            Schedule schedule = null;
            Cancellation cancellation = null;
            // The editor is taken before parsing starts, so context must be non-null here. Values
            // put on it stay pending until apply() runs at the "tempos" end tag.
            final SharedPreferences.Editor dados = context.getSharedPreferences("Dados", Context.MODE_PRIVATE).edit();

            final XmlPullParser xpp = XmlPullParserFactory.newInstance().newPullParser();
            xpp.setInput(new StringReader(xml));

            String currentTag = "";
            boolean isInsideChild = false;
            // Each section flag is raised by its start tag and lowered by its end tag together
            // with isInsideChild. The TEXT branch reads the flags to choose which object receives
            // the value.
            boolean horario = false;
            boolean temp = false;
            boolean encerramento = false;
            // Holds the preferences key for the current tempos value. It is set in the same branch
            // that chooses the case, so the key always equals the element name.
            String tempName = "";

            int event = xpp.getEventType();
            while (event != XmlPullParser.END_DOCUMENT) {
                switch (event) {
                    case XmlPullParser.START_TAG:
                        currentTag = xpp.getName();
                        switch (currentTag) {
                            case "horario":
                                isInsideChild = horario = true;
                                schedule = new Schedule();
                                // Every Schedule is given the same cancellations object.
                                // "encerramento" elements that come later in the document are
                                // added to that one list, not to a list of their own schedule.
                                schedule.setCancellations(cancellations);
                                schedules.add(schedule);
                                break;
                            case "tempos":
                                isInsideChild = temp = true;
                                break;
                            case "encerramento":
                                isInsideChild = encerramento = true;
                                cancellation = new Cancellation();
                                // Appended before its fields are parsed, so cancellations keep
                                // document order and one with no children still appears with unset
                                // fields.
                                cancellations.add(cancellation);
                                break;
                        }
                        break;
                    case XmlPullParser.TEXT:
                        if (isInsideChild) {
                            final int tag;
                            // Only one branch runs per text event, tested as horario, then tempos,
                            // then encerramento. Text directly under a section start tag has that
                            // section's name as currentTag and falls to default -1.
                            if (horario) {
                                switch (currentTag) {
                                    case "Id_Dia_Semana":
                                        tag = 0;
                                        break;
                                    case "Pausa":
                                        tag = 1;
                                        break;
                                    case "Fechado":
                                        tag = 2;
                                        break;
                                    case "HoraFecho":
                                        tag = 3;
                                        break;
                                    case "HoraAbertura":
                                        tag = 4;
                                        break;
                                    case "InicioPausa":
                                        tag = 5;
                                        break;
                                    case "FimPausa":
                                        tag = 6;
                                        break;
                                    case "Nome":
                                        tag = 7;
                                        break;
                                    default:
                                        tag = -1;
                                        break;
                                }
                                switch (tag) {
                                    case 0:
                                        // Integer.parseInt throws NumberFormatException for empty
                                        // or non-numeric text. That exception is outside the catch
                                        // list and propagates to the caller.
                                        schedule.setWeekDayId(Integer.parseInt(xpp.getText()));
                                        break;
                                    case 1:
                                        // Boolean.parseBoolean never throws: only "true" in any
                                        // letter case yields true, while "1", "sim" or empty text
                                        // yield false.
                                        schedule.setPause(Boolean.parseBoolean(xpp.getText()));
                                        break;
                                    case 2:
                                        schedule.setClosed(Boolean.parseBoolean(xpp.getText()));
                                        break;
                                    case 3:
                                        schedule.setClosingTime(xpp.getText());
                                        break;
                                    case 4:
                                        schedule.setOpeningTime(xpp.getText());
                                        break;
                                    case 5:
                                        schedule.setPauseStart(xpp.getText());
                                        break;
                                    case 6:
                                        schedule.setPauseEnd(xpp.getText());
                                        break;
                                    case 7:
                                        schedule.setName(xpp.getText());
                                        break;
                                }
                            } else if (temp) {
                                switch (currentTag) {
                                    case "ReservaAlmoco":
                                        tag = 0;
                                        tempName = "ReservaAlmoco";
                                        break;
                                    case "ReservaJantar":
                                        tag = 1;
                                        tempName = "ReservaJantar";
                                        break;
                                    case "OcupacaoAlmoco":
                                        tag = 2;
                                        tempName = "OcupacaoAlmoco";
                                        break;
                                    case "OcupacaoJantar":
                                        tag = 3;
                                        tempName = "OcupacaoJantar";
                                        break;
                                    default:
                                        tag = -1;
                                        break;
                                }
                                // All four cases store the value the same way; only the key held
                                // in tempName differs.
                                switch (tag) {
                                    case 0:
                                        // For example, <OcupacaoJantar>40</OcupacaoJantar> reaches
                                        // case 3 and calls putInt("OcupacaoJantar", 40). A
                                        // repeated element with the same name replaces the pending
                                        // value before apply().
                                        dados.putInt(tempName, Integer.parseInt(xpp.getText()));
                                        break;
                                    case 1:
                                        dados.putInt(tempName, Integer.parseInt(xpp.getText()));
                                        break;
                                    case 2:
                                        dados.putInt(tempName, Integer.parseInt(xpp.getText()));
                                        break;
                                    case 3:
                                        dados.putInt(tempName, Integer.parseInt(xpp.getText()));
                                        break;
                                }
                            } else if (encerramento) {
                                switch (currentTag) {
                                    case "Id_Encerramento":
                                        tag = 0;
                                        break;
                                    case "DataEncerramento":
                                        tag = 1;
                                        break;
                                    default:
                                        tag = -1;
                                        break;
                                }
                                switch (tag) {
                                    case 0:
                                        // Cancellation fields are set on the object created at the
                                        // last "encerramento" start tag, which is already in the
                                        // shared list.
                                        cancellation.setClosingId(Integer.parseInt(xpp.getText()));
                                        break;
                                    case 1:
                                        cancellation.setClosingDate(xpp.getText());
                                        break;
                                }
                            }
                        }
                        break;
                    case XmlPullParser.END_TAG:
                        // The end tag name is read so the section switch below can close the
                        // matching flags; any other end tag leaves the flags unchanged.
                        currentTag = xpp.getName();
                        switch (currentTag) {
                            case "horario":
                                isInsideChild = horario = false;
                                break;
                            case "tempos":
                                isInsideChild = temp = false;
                                // apply() commits the putInt values written since the editor was
                                // taken. If an exception ends the parse before </tempos>, apply()
                                // is never called for them.
                                dados.apply();
                                break;
                            case "encerramento":
                                isInsideChild = encerramento = false;
                                break;
                        }
                        // Clearing here makes whitespace after an end tag, such as the newline
                        // after </Pausa>, match no case, so the Pausa value already parsed is left
                        // as it is.
                        currentTag = "";
                        break;
                }
                event = xpp.next();
            }
            // Only schedules are returned. With no "horario" element the result is an empty list,
            // even when "encerramento" or "tempos" elements were read.
            return schedules;

        } catch (IOException | XmlPullParserException e) {
            // After logging, control falls through to return null. Preference writes not yet
            // applied are not committed on this path.
            Log.e("ParserError", AppHelper.getInstance().getStackTraceString(e));
        }
        return null;
    }
}
