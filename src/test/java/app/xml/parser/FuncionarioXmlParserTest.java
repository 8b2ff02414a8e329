/*
 * Checks that parsing a DadosFuncionario reply does two things: it writes the employee's own
 * fields into the "Dados" preferences, and it returns one Partner per partner, in reply order. The
 * reply comes from the service stub through the app's real sending path.
 */
package app.xml.parser;

import static org.junit.Assert.assertEquals;
import static pt.tous.tousfuncionarios.WebServiceTestSupport.request;
import static pt.tous.tousfuncionarios.WebServiceTestSupport.send;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.models.Partner;
import pt.tous.tousfuncionarios.WebServiceTestSupport;

@RunWith(RobolectricTestRunner.class)
public class FuncionarioXmlParserTest {

    @Test
    public void readsTheEmployeeIntoPreferencesAndEachOfHisPartners() throws Exception {
        // The service must be running before send, which otherwise keeps waiting until its 20 s
        // limit fails the test.
        WebServiceTestSupport.startServer();
        Application app = RuntimeEnvironment.getApplication();
        String reply = send(app, request("http://funcionario.service.example/WebServiceFuncionario.asmx/DadosFuncionario",
                "Id_Funcionario", "2", "Token", "9b8a7c6d5e4f30211f2e3d4c5b6a7988", "FirebaseToken", "f"));

        // The parser is given the application context because it writes preferences as a side
        // effect, so the returned list is only part of its output.
        ArrayList<Partner> partners = new FuncionarioXmlParser().parseFuncionarios(app, reply);

        // The test reads the same file name and mode the parser writes, so the assertions see its
        // writes.
        SharedPreferences prefs = app.getSharedPreferences("Dados", Context.MODE_PRIVATE);
        assertEquals("Bruno Reis", prefs.getString("Nome", ""));
        assertEquals(5678, prefs.getInt("CodigoRapido", 0));
        assertEquals(2, partners.size());
        assertEquals(1, partners.get(0).getIdCliente());
        assertEquals(3, partners.get(0).getTipoCliente());
        assertEquals("Restaurante do Largo", partners.get(0).getName());
        // The second partner has a different type and different role flags (Caixa 0, Administrador
        // 1), so values carried over from the first partner would fail.
        assertEquals(2, partners.get(1).getIdCliente());
        assertEquals(1, partners.get(1).getTipoCliente());
        assertEquals(0, partners.get(1).getCaixa());
        assertEquals(1, partners.get(1).getAdministrador());
    }
}
