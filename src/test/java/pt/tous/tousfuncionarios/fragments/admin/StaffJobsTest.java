/*
 * Robolectric tests that sign in as the bar's administrator and open the staff card, where each
 * employee row has permission checkboxes and a delete icon, and a floating button opens a popup
 * for adding staff. Rows are located by name through the static list
 * FuncionarioAdapter.funcionarios, whose index is the adapter position. Results are checked
 * against the service with EmployeeListParser, where a null result means that nobody by that name
 * exists. The photo tests answer the permission request on the activity and feed a picture through
 * AdminScreens.cropPicture, then check that the signed-in user's own photo date is left untouched.
 */
package pt.tous.tousfuncionarios.fragments.admin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import app.adapters.FuncionarioAdapter;
import app.fragments.WaiterScreens;
import app.models.Employee;
import app.xml.parser.EmployeeListParser;
import pt.tous.tousfuncionarios.R;
import pt.tous.tousfuncionarios.WebServiceTestSupport;
import pt.tous.tousfuncionarios.activity.MainActivity;

/** Staff: the admin menu's staff card, as the bar's administrator. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StaffJobsTest {

    private MainActivity main;
    private View screen;

    @Before
    public void openStaff() throws Exception {
        // Signs in and opens the staff card from the admin menu; the wait below makes sure the
        // list adapter is attached before any row is read.
        main = AdminScreens.openFromAdminMenu("rui.admin@example.com", "rui11011", R.id.cardFuncionarios);
        screen = WaiterScreens.screen(main).getView();
        WebServiceTestSupport.waitFor(() -> ((RecyclerView) screen.findViewById(R.id.rvGerirFuncionarios)).getAdapter() != null);
    }

    /**
     * Relies on FuncionarioAdapter.funcionarios being in the same order as the list's positions;
     * if no entry has that name, the test fails with an AssertionError.
     */
    private View row(String name) throws InterruptedException {
        for (int i = 0; i < FuncionarioAdapter.funcionarios.size(); i++) {
            if (FuncionarioAdapter.funcionarios.get(i).getName().equals(name)) {
                return WaiterScreens.row(screen.findViewById(R.id.rvGerirFuncionarios), i);
            }
        }
        throw new AssertionError("no row for " + name);
    }

    /** The partner's staff as the service now lists them. */
    private Employee onServer(String name) {
        // InterruptedException is turned into an AssertionError so that this helper can be used
        // inside waitFor lambdas without a throws clause.
        try {
            String reply = WebServiceTestSupport.askAsEmployee(main,
                    "http://staff-service.example/WebServiceFuncionario.asmx/ObterFuncionarios");
            ArrayList<Employee> employees = new EmployeeListParser().parseEmployees(reply);
            // Returns the first employee with an exactly equal name, or null when none is listed,
            // which the removal and duplicate-email tests rely on.
            return employees.stream().filter(e -> e.getName().equals(name)).findFirst().orElse(null);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void theStaffIsListedAndTheirPermissionsAreSaved() throws Exception {
        View tiago = row("Tiago Porta");
        assertTrue(((CheckBox) tiago.findViewById(R.id.cbPorteiro)).isChecked());
        assertFalse(((CheckBox) tiago.findViewById(R.id.cbCaixa)).isChecked());

        // The cash box starts unticked, so one click grants it.
        tiago.findViewById(R.id.cbCaixa).performClick();
        screen.findViewById(R.id.btnGuardarDadosFuncionario).performClick();

        // Saving leaves the management fragment, so a change of screen marks the end of the save.
        WebServiceTestSupport.waitFor(() -> !(WaiterScreens.screen(main) instanceof EmployeesManagementFragment));
        Employee saved = onServer("Tiago Porta");
        assertTrue(saved.isCaixa());
        // The door permission that was already set survives the save, and the admin flag is not
        // granted as a side effect.
        assertTrue(saved.isPorteiro());
        assertFalse(saved.isAdmin());
        // Another employee's admin flag is unchanged, so the save touches only the rows that were
        // edited.
        assertTrue(onServer("Rui Admin").isAdmin());
    }

    @Test
    public void aStaffMemberIsRemoved() throws Exception {
        row("Carla Balcão").findViewById(R.id.ivApagarFuncionario).performClick();
        AdminScreens.dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // The static list is refreshed once the deletion reply arrives; waiting on it orders the
        // service check after the removal.
        WebServiceTestSupport.waitFor(() -> FuncionarioAdapter.funcionarios.stream().noneMatch(e -> e.getName().equals("Carla Balcão")));
        assertNull(onServer("Carla Balcão"));
    }

    @Test
    public void aStaffMemberIsAddedWithAPhotoThatIsNotTheUsersOwn() throws Exception {
        // The signed-in user's own photo date is read before the upload and compared at the end to
        // show that adding a staff photo does not overwrite it.
        String ownPhotoDate = main.getSharedPreferences("Dados", Context.MODE_PRIVATE).getString("DataAtualizacaoFotoFuncionario", null);
        screen.findViewById(R.id.fabAdicionarFuncionario).performClick();
        View popup = AdminScreens.popup();
        // Tapping the photo asks for camera and storage permissions, which the next lines answer
        // as granted.
        popup.findViewById(R.id.civFotoAdicionarFuncionario).performClick();

        // The permission asked for the staff photo is answered to this screen, not to MainActivity
        ShadowActivity.PermissionsRequest asked = shadowOf(main).getLastRequestedPermission();
        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE);
        main.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        AdminScreens.cropPicture(main, Color.MAGENTA);
        // Once cropPicture has handled the crop, no further crop screen may be waiting to start.
        assertNull(AdminScreens.nextCropScreen(main));

        ((EditText) popup.findViewById(R.id.etNomeAdicionarFuncionario)).setText("Nuno Novo");
        ((EditText) popup.findViewById(R.id.etEmailAdicionarFuncionario)).setText("nuno.novo@example.com");
        ((EditText) popup.findViewById(R.id.etPasswordAdicionarFuncionario)).setText("nuno1234");
        // The add button is pressed only once the cropped image shows in the popup, so the request
        // carries the photo.
        WebServiceTestSupport.waitFor(() -> ((android.widget.ImageView) popup.findViewById(R.id.civFotoAdicionarFuncionario)).getDrawable() != null);
        popup.findViewById(R.id.btnAdicionarFuncionario).performClick();

        WebServiceTestSupport.waitFor(() -> FuncionarioAdapter.funcionarios.stream().anyMatch(e -> e.getName().equals("Nuno Novo")));
        assertEquals(main.getString(R.string.funcionarioAdicionado), ShadowToast.getTextOfLatestToast());
        Employee added = onServer("Nuno Novo");
        assertFalse(added.isAdmin());
        // The returned photo URL must serve HTTP 200, which shows that the picture was uploaded.
        HttpURLConnection photo = (HttpURLConnection) new URL(added.getPhoto()).openConnection();
        assertEquals(200, photo.getResponseCode());
        assertEquals(ownPhotoDate, main.getSharedPreferences("Dados", Context.MODE_PRIVATE).getString("DataAtualizacaoFotoFuncionario", null));
    }

    @Test
    public void aRefusedPermissionStartsNoCropScreen() throws Exception {
        screen.findViewById(R.id.fabAdicionarFuncionario).performClick();
        AdminScreens.popup().findViewById(R.id.civFotoAdicionarFuncionario).performClick();
        ShadowActivity.PermissionsRequest asked = shadowOf(main).getLastRequestedPermission();
        // Both permissions are denied, and no crop screen may start as a result.
        main.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        assertNull(AdminScreens.nextCropScreen(main));
    }

    @Test
    public void anEmailAlreadyRegisteredIsTold() throws Exception {
        screen.findViewById(R.id.fabAdicionarFuncionario).performClick();
        View popup = AdminScreens.popup();
        ((EditText) popup.findViewById(R.id.etNomeAdicionarFuncionario)).setText("Ana Outra");
        ((EditText) popup.findViewById(R.id.etEmailAdicionarFuncionario)).setText("ana.lopes@example.com");
        ((EditText) popup.findViewById(R.id.etPasswordAdicionarFuncionario)).setText("ana99999");
        // The email belongs to an existing account, so the add is refused with the
        // emailJaRegistado toast and no employee is created.
        popup.findViewById(R.id.btnAdicionarFuncionario).performClick();

        WebServiceTestSupport.waitFor(() -> main.getString(R.string.emailJaRegistado).equals(ShadowToast.getTextOfLatestToast()));
        assertNull(onServer("Ana Outra"));
    }
}
