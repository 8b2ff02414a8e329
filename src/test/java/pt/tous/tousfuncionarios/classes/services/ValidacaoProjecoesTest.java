/*
 * Checks that ValidacaoProjecoes authorises the listed projections in turn and then stops itself.
 * The test logs in and builds the intent with the authorisation URL and two GalleryItem objects
 * that hold only their ids. It then calls onHandleIntent directly. Afterwards it asks the service
 * for the waiting projections with the stored token and expects none to be listed and a count of
 * two.
 */
package pt.tous.tousfuncionarios.classes.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

import app.models.GalleryItem;
import pt.tous.tousfuncionarios.WebServiceTestSupport;
import pt.tous.tousfuncionarios.activity.MainActivity;

@RunWith(RobolectricTestRunner.class)
public class ValidacaoProjecoesTest {

    @Test
    public void itAuthorizesEachProjectionInTurnAndStops() throws Exception {
        // A club's employee with two users' photos waiting (seed 12-promocoes.xml)
        MainActivity activity = WebServiceTestSupport.loginAs("carla.norte@example.com", "carla1208");
        // Only the id is set, so the service needs nothing else from each item.
        ArrayList<GalleryItem> projections = new ArrayList<>();
        for (int id : new int[]{1204, 1205}) {
            GalleryItem projection = new GalleryItem();
            projection.setId(id);
            projections.add(projection);
        }
        Intent intent = new Intent(activity, ValidacaoProjecoes.class)
                .putParcelableArrayListExtra("Projecoes", projections)
                .putExtra("URL", "http://staff.ws.example/WebServiceFuncionario.asmx/AutorizarImagensProjecoes");
        ValidacaoProjecoes service = Robolectric.buildIntentService(ValidacaoProjecoes.class, intent).create().get();

        service.onHandleIntent(intent);
        // The call returns before the work is done, because the service has not yet stopped
        // itself.
        assertFalse(shadowOf(service).isStoppedBySelf());

        WebServiceTestSupport.waitFor(() -> shadowOf(service).isStoppedBySelf());
        SharedPreferences dados = activity.getSharedPreferences("Dados", Context.MODE_PRIVATE);
        String waiting = WebServiceTestSupport.send(activity, WebServiceTestSupport.request(
                "http://staff.ws.example/WebServiceFuncionario.asmx/VisualizarImagensProjecoes",
                "Id_Cliente", "1208", "Id_Funcionario", "1208", "Token", dados.getString("Token", "=")));
        assertFalse(waiting.contains("<projecao"));
        assertEquals(2, count(waiting));
    }

    /**
     * With (?s) the .* spans line breaks, so the whole reply is replaced by the digits inside
     * Contagem: "<r>\n<Contagem>2</Contagem></r>" gives 2. A reply without Contagem stays
     * unchanged, and parseInt then throws NumberFormatException.
     */
    private static int count(String reply) {
        return Integer.parseInt(reply.replaceAll("(?s).*<Contagem>(\\d+)</Contagem>.*", "$1"));
    }
}
