/*
 * Runs the staff app's main screen: a navigation drawer plus one container, frameMain, into which
 * each section is swapped as a fragment. onCreate reads login data and permission flags once from
 * the "Dados" preferences, and these gate every click handler. A handler either opens a fragment
 * directly or posts a request through ConnectionTokenManager and opens the fragment from the
 * response callback. showFragment records the shown screen in the static currentFragment, which
 * onBackPressed reads to choose where back leads. A new profile photo is cropped, compressed and
 * uploaded, then a date update request refreshes the drawer image.
 */
package pt.tous.tousfuncionarios.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.signature.MediaStoreSignature;
import com.crashlytics.android.Crashlytics;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageView;
import com.zxy.tiny.Tiny;
import com.zxy.tiny.core.FileCompressEngine;

import de.hdodenhof.circleimageview.CircleImageView;

import app.listeners.ItemClickListener;
import app.listeners.ResponseCallback;
import app.models.BarListItem;
import app.models.ReservationsData;
import app.xml.parser.BarListParser;
import app.xml.parser.FloorPlanParser;
import app.fragments.BarFragment;
import app.fragments.EmployeeTableFragment;
import app.fragments.HappyHourFragment;
import app.fragments.MainFragment;
import app.fragments.ReportFragment;
import app.fragments.TermsFragment;
import app.orders.articles.RestaurantMenuFragment;
import app.projection.gallery.ProjectionsFragment;
import app.promotions.PromotionsFragment;
import app.reservations.ui.BlockReservationsFragment;
import app.reservations.ui.ListReservationsFragment;
import app.reservations.ui.ReservationsFragment;

import io.fabric.sdk.android.Fabric;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import pt.tous.tousfuncionarios.R;
import pt.tous.tousfuncionarios.classes.popUpWindows.ClientChoicePopup;
import pt.tous.tousfuncionarios.classes.popUpWindows.PopupCodigoFuncionario;
import pt.tous.tousfuncionarios.classes.popUpWindows.ProfileEditPopup;
import pt.tous.tousfuncionarios.classes.popUpWindows.ProgressPopup;
import pt.tous.tousfuncionarios.classes.utils.AppHelper;
import pt.tous.tousfuncionarios.classes.utils.CatalogDatabaseHelper;
import pt.tous.tousfuncionarios.classes.utils.ConnectionTokenManager;
import pt.tous.tousfuncionarios.classes.utils.RequestPackage;
import pt.tous.tousfuncionarios.fragments.admin.AdminMenuFragment;
import pt.tous.tousfuncionarios.fragments.admin.BarManagementFragment;
import pt.tous.tousfuncionarios.fragments.admin.EmployeesManagementFragment;
import pt.tous.tousfuncionarios.fragments.admin.GerirArtigosFragment;
import pt.tous.tousfuncionarios.fragments.admin.GerirEventosFragment;
import pt.tous.tousfuncionarios.fragments.admin.GerirPerfilFragment;
import pt.tous.tousfuncionarios.fragments.admin.ScheduleFragment;

/**
 * Acts as the drawer's item listener and as the target of the layout's onClick handlers, so every
 * public method taking a View must keep its name and signature for the XML binding to find it.
 */
public class MainActivity extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener{

    /**
     * Labels the screen currently in frameMain. onBackPressed switches on a subset of these; any
     * label without its own case, such as Reservas or GestaoBar, falls to the default branch,
     * which clears the whole back stack and returns to MainFragment.
     */
    public enum FragmentoVisivel {Main, Bar, Caixa, Administrador, Porteiro, Projecoes, EmpregadoMesa, Cozinha
            ,AdicionarArtigo,DetalheMesa, Imagem360, AdicionarArtigoEmpregadoMesa, ConsultarCaixa, FragmentoAdmin,
        FragmentoBar, FragmentoReservas, FragmentoArtigo, FragmentoMenu, ReportarErro, Termos, Reservas,
        TerminarMesa, GestaoBar, AdicionarArtigoAdmin, QrCode, QrCodeUtilizador, Encerramento, CancelamentoReservas,
        Promocoes, AdicionarPromocao, editarArtigo}

    /**
     * Created in barsCallback and dismissed in barClickListener once a bar is picked.
     */
    private ClientChoicePopup barsDialog;

    /**
     * Static, so it is shared across instances and readable without one; it is written by
     * showFragment and by the onBackPressed cases just before they pop the stack.
     */
    public static FragmentoVisivel currentFragment = FragmentoVisivel.Main;

    /**
     * Created only on the reservations download path and dismissed by reservationsListener when
     * the floor data arrives.
     */
    private ProgressPopup loadingDialog;

    private TextView statusText;

    private Button actionButton;

    private ProgressBar progressBar;

    @SuppressLint("StaticFieldLeak")
    public static TextView userNameView;

    @SuppressLint("StaticFieldLeak")
    public static DrawerLayout drawerLayout;

    @SuppressLint("StaticFieldLeak")
    public static Toolbar toolbar;

    private CoordinatorLayout mainLayout;

    private CircleImageView profileImage;

    /**
     * photoUpdateDate feeds the Glide cache signature, so changing it forces the profile image to
     * be fetched again; token is sent with every service request and falls back to "=" when
     * nothing is stored.
     */
    private String photoUpdateDate,profilePhotoUrl, token;

    private int employeeId;

    private SharedPreferences preferences;

    private ProfileEditPopup profileDialog;

    /**
     * Each flag is read as an int and grants access only when equal to 1; a missing preference
     * defaults to 0, which denies. employeeType decides which screen several handlers open, with 3
     * taking a separate branch.
     */
    private int administratorPermission, barPermission, cashierPermission, doorPermission, projectionPermission, employeeType;

    public static String userName, password, email;

    /**
     * Filled by barsCallback; barClickListener indexes it by the clicked position, so it must be
     * set before the bar popup can be used.
     */
    private ArrayList<BarListItem> bars;

    private FragmentManager fragmentManager;

    /**
     * Static flag; while true, back opens PopupCodigoFuncionario instead of navigating.
     */
    public static boolean blockingPopupActive;

    private int clientId;

    /***
     *
     * @param fragmento Novo fragmento a ser chamado;
     * @param currentFragment Fragmento atual visível pelo operador.
     */
    private void showFragment(Fragment fragmento, FragmentoVisivel currentFragment) {
        // Replaces rather than adds, so only one section fragment sits in frameMain at a time;
        // addToBackStack lets super.onBackPressed pop back to the previous one.
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.setCustomAnimations(R.anim.fragment_slide_left_enter, R.anim.fragment_slide_left_exit);
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.replace(R.id.frameMain, fragmento ,"OUTRO");
        fragmentTransaction.commit();
        // Qualified with the class name because the parameter of the same name shadows the static
        // field; without it the label would be written to the parameter and back navigation would
        // read a stale value.
        MainActivity.currentFragment = currentFragment;
    }

    /***
     * Função para ir para a página de administração.
     * @param view Botão de administração clicado.
     */
    public void AdministradorOnClick(View view)
    {
        // Type 3 staff reach promotions with admin, bar or cashier rights; others reach happy hour
        // with admin or bar rights only. The GestaoBar and Reservas labels both take
        // onBackPressed's default branch, so back from either returns straight to the main menu.
        if(employeeType == 3) {
            if (administratorPermission == 1 || barPermission == 1 || cashierPermission == 1)
                showFragment(new PromotionsFragment(), FragmentoVisivel.GestaoBar);
            else {
                Toast.makeText(this, getString(R.string.naoTemPermissaoFuncao), Toast.LENGTH_LONG).show();
            }
        }
        else {
            if (administratorPermission == 1 || barPermission == 1) {
                showFragment(new HappyHourFragment(), FragmentoVisivel.Reservas);
            } else {
                Toast.makeText(this, getString(R.string.naoTemPermissaoFuncao), Toast.LENGTH_LONG).show();
            }
        }
    }

    public void BarOnClick(View view)
    {
        // Type 3 staff go straight to tables; everyone else must first pick a bar: ObterBares is
        // posted, barsCallback shows the list, barClickListener stores the choice and posts it,
        // and barInsertListener finally opens BarFragment.
        if (employeeType == 3) {
            showFragment(new EmployeeTableFragment(), FragmentoVisivel.EmpregadoMesa);
        } else {
            RequestPackage requestPackage = new RequestPackage();
            requestPackage.setUri("https://funcionario.service.example/WebServiceFuncionario.asmx/ObterBares");
            requestPackage.putParam("Id_Funcionario", String.valueOf(employeeId));
            requestPackage.putParam("Token", token);
            requestPackage.putParam("Id_Cliente", String.valueOf(clientId));

            ConnectionTokenManager.getInstance().start(this, requestPackage, barsCallback, null, view, false);
        }
    }

    public void CaixaOnClick(View view)
    {
        Toast.makeText(this, R.string.funcaoDisponivelBreve, Toast.LENGTH_LONG).show();
    }

    /**
     * The false "NovoParceiro" argument tells GerirPerfilFragment it is editing an existing
     * profile rather than creating a new partner.
     */
    public void perfilOnClick(View view)
    {
        Bundle arguments = new Bundle();
        arguments.putBoolean("NovoParceiro", false);
        Fragment newFragment = new GerirPerfilFragment();
        newFragment.setArguments(arguments);
        showFragment(newFragment,FragmentoVisivel.FragmentoAdmin);
    }

    public void CarregarFotoPerfilFuncionario(View view)
    {
        // Either missing permission asks for both under request code 999;
        // onRequestPermissionsResult starts the cropper only when both come back granted. The
        // cropper is opened here only when both are already held.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) {

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                ActivityCompat.requestPermissions(
                        this, new String[]
                                {Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE}, 999);
            }
        } else if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                ActivityCompat.requestPermissions(
                        this, new String[]
                                {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA}, 999);
            }
        } else {
            CropImage.ActivityBuilder builder = CropImage.activity();
            // A fixed aspect ratio keeps the crop square-proportioned for the round drawer image;
            // from Android P the crop frame is a rectangle, below it an oval.
            builder.setFixAspectRatio(true);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
                builder.setCropShape(CropImageView.CropShape.RECTANGLE);
            else
                builder.setCropShape(CropImageView.CropShape.OVAL);
            builder.start(this);
        }
    }

    public void GestaoReservasOnClick(View view)
    {
        // Any one of the five permissions opens reservations.
        if (administratorPermission == 1 || barPermission == 1 || cashierPermission == 1 || doorPermission == 1 || projectionPermission == 1) {
            if (employeeType == 3) {
                CatalogDatabaseHelper mydb = new CatalogDatabaseHelper(this);
                // Type 3 staff need the floor plan; an empty local catalog for this client means
                // it has not been downloaded yet, so it is fetched and reservationsListener opens
                // the list once it arrives.
                Cursor res = mydb.getFloorsByClient(clientId);
                if (res.getCount() == 0) {
                    loadingDialog = new ProgressPopup();
                    loadingDialog.show(this, mainLayout, 0, "Carregando reservas");
                    RequestPackage requestPackage = new RequestPackage();
                    requestPackage.setUri("https://funcionario.service.example/WebServiceFuncionario.asmx/ObterPisosMesasReservas");
                    requestPackage.putParam("Id_Funcionario", String.valueOf(employeeId));
                    requestPackage.putParam("Id_Cliente", String.valueOf(clientId));
                    requestPackage.putParam("Token", token);

                    ConnectionTokenManager.getInstance().start(this, requestPackage, reservationsListener, null, view, false);
                } else {
                    Fragment newFragment = new ReservationsFragment();
                    // Set before the fragment is shown so ReservationsFragment sees it as a first
                    // run when it starts.
                    ReservationsFragment.firstRun = true;
                    showFragment(newFragment, FragmentoVisivel.Reservas);
                }
            } else {
                showFragment(new GerirEventosFragment(), FragmentoVisivel.Reservas);
            }
        }
        else {
            Toast.makeText(this, getString(R.string.naoTemPermissaoFuncao), Toast.LENGTH_LONG).show();
        }
    }

    public void PorteiroOnClick(View view)
    {
        Toast.makeText(this, R.string.funcaoDisponivelBreve, Toast.LENGTH_LONG).show();
    }

    public void ProjecoesOnClick(View view)
    {
        if (projectionPermission == 1) {
            showFragment(new ProjectionsFragment(), FragmentoVisivel.Projecoes);
        }
        else {
            Toast.makeText(this, getString(R.string.naoTemPermissaoFuncao), Toast.LENGTH_LONG).show();
        }
    }

    public void TerminarSessaoOnClick(View view)
    {
        // finishAffinity closes every activity of this task on API 16 and later; finish then
        // closes this one, which is all older versions can do.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            finishAffinity();
        }
        finish();
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        Bundle arguments;
        Fragment newFragment;
        // Handle navigation view item clicks here.
        int id = item.getItemId();

        // Ids not matched here fall through without opening anything, but the drawer is still
        // closed and true is returned so the item counts as handled.
        switch (id)
        {
            case R.id.nav_administrador:
                if (administratorPermission == 1) {
                    newFragment = new AdminMenuFragment();
                    showFragment(newFragment, FragmentoVisivel.Administrador);
                }
                else {
                    Toast.makeText(this, getString(R.string.naoTemPermissaoFuncao),Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.nav_promocoes:
                // Only admins get promotions from the drawer; onCreate also hides this item and
                // the 2us reservations item unless the employee type is 3.
                if (administratorPermission == 1) {
                    showFragment(new PromotionsFragment(), FragmentoVisivel.Promocoes);
                } else {
                    Toast.makeText(this, getString(R.string.naoTemPermissaoFuncao), Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.nav_reservas_2us:
                if (barPermission == 1 || administratorPermission == 1) {
                    showFragment(new BlockReservationsFragment(), FragmentoVisivel.CancelamentoReservas);
                } else {
                    Toast.makeText(this, getString(R.string.naoTemPermissaoFuncao),Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.nav_privacidade:
                arguments = new Bundle();
                // Privacy and terms share TermsFragment; the "Termos" flag, false here and true
                // below, selects which text it shows.
                arguments.putBoolean("Termos",false);
                newFragment = new TermsFragment();
                newFragment.setArguments(arguments);
                showFragment(newFragment, FragmentoVisivel.Termos);
                break;

            case R.id.nav_reportar_erro:
                newFragment = new ReportFragment();
                showFragment(newFragment, FragmentoVisivel.ReportarErro);
                break;

            case R.id.nav_termos:
                arguments = new Bundle();
                arguments.putBoolean("Termos",true);
                newFragment = new TermsFragment();
                newFragment.setArguments(arguments);
                showFragment(newFragment, FragmentoVisivel.Termos);
                break;
        }

        drawerLayout.closeDrawer(Gravity.START);
        return true;
    }

    public void artigosOnClick(View view)
    {
        Bundle arguments = new Bundle();
        // The false "Administrador" argument opens article management in its non-admin mode.
        arguments.putBoolean("Administrador", false);
        Fragment newFragment = new GerirArtigosFragment();
        newFragment.setArguments(arguments);
        showFragment(newFragment, FragmentoVisivel.GestaoBar);
    }

    public void gestaoBaresOnClick(View view)
    {
        if (barPermission == 1 || administratorPermission == 1) {
            showFragment(new BarManagementFragment(), FragmentoVisivel.FragmentoAdmin);
        } else {
            Toast.makeText(this, getString(R.string.naoTemPermissaoFuncao), Toast.LENGTH_LONG).show();
        }
    }

    public void gestaoFuncionarioOnClick(View view)
    {
        showFragment(new EmployeesManagementFragment(), FragmentoVisivel.FragmentoAdmin);
    }

    public void gerirHorarioOnClick(View view)
    {
        Bundle arguments = new Bundle();
        arguments.putBoolean("NovoParceiro", false);
        // ScheduleFragment receives the client id from preferences, so it schedules for the same
        // client the rest of the screen uses.
        arguments.putInt("Id_Cliente", clientId);
        Fragment newFragment = new ScheduleFragment();
        newFragment.setArguments(arguments);
        showFragment(newFragment, FragmentoVisivel.FragmentoAdmin);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only crop results are handled; other request codes are left to the superclass.
        if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
            CropImageView.CropResult result = CropImage.getActivityResult(data);

            if (resultCode == RESULT_OK && result != null) {

                Uri resultUri = result.getUri();

                // Tiny compresses the cropped image to a file with default options; the callback
                // receives the output path and whether it succeeded, and nothing is uploaded on
                // failure.
                FileCompressEngine tinyManagerTask = Tiny.getInstance().source(resultUri).asFile();
                Tiny.FileCompressOptions options = new Tiny.FileCompressOptions();
                tinyManagerTask.withOptions(options);
                tinyManagerTask.compress((isSuccess, outfile, error) -> {

                    if (isSuccess) {

                        Uri profileImageUri = Uri.fromFile(new File(outfile));
                        Calendar c = Calendar.getInstance();
                        // The pattern gives a local time with a numeric zone offset, such as
                        // 2024-01-05T14:30:00+0000; the same pattern is parsed back by
                        // AppHelper.parseTimestamp for the Glide signature.
                        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.getDefault());
                        photoUpdateDate = df.format(c.getTime());

                        // Persisted so the next onCreate builds the same cache signature instead
                        // of reusing an older cached image.
                        getSharedPreferences("Dados", MODE_PRIVATE)
                                .edit()
                                .putString("DataAtualizacaoFotoFuncionario", photoUpdateDate)
                                .apply();

                        // Shows the local file at once, before the upload finishes, so the drawer
                        // reflects the new photo even if the upload fails.
                        profileImage.setImageURI(profileImageUri);

                        new PhotoUploadTask().execute(profileImageUri);
                    }
                });
            } else if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE && result != null) {
                Log.e("CROP_IMAGE", result.getError().toString());
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Order matters: an open drawer is closed first, then a blocking popup takes over, and
        // only then does the screen label decide navigation.
        if(drawerLayout.isDrawerOpen(Gravity.START)){
            drawerLayout.closeDrawer(Gravity.START);
        }
        else if (blockingPopupActive) {
            PopupCodigoFuncionario decisionPopup;
            decisionPopup = new PopupCodigoFuncionario();
            decisionPopup.show(mainLayout, this);
        } else {
            try {
                Fragment newFragment;
                // Some cases push a fresh fragment with showFragment, which adds to the back
                // stack; the others set the label the previous screen should have and then pop
                // with super.onBackPressed, so the label must be set before popping. For example
                // FragmentoArtigo becomes FragmentoMenu and pops one entry.
                switch (currentFragment) {
                    case Main:
                        // On the main menu back asks for confirmation; Yes closes the task the
                        // same way TerminarSessaoOnClick does.
                        AlertDialog.Builder builder = new AlertDialog.Builder(this);
                        builder.setTitle(R.string.aviso);
                        builder.setMessage(R.string.desejaTerminarSessao);
                        builder.setPositiveButton(R.string.sim, (dialog, id) -> {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                                finishAffinity();
                            }
                            finish();
                        });
                        builder.setNegativeButton(R.string.nao, (dialog, id) -> dialog.dismiss());
                        builder.create().show();
                        break;
                    case DetalheMesa:
                        newFragment = new EmployeeTableFragment();
                        showFragment(newFragment, FragmentoVisivel.EmpregadoMesa);
                        break;
                    case TerminarMesa:
                        newFragment = new EmployeeTableFragment();
                        showFragment(newFragment, FragmentoVisivel.EmpregadoMesa);
                        break;
                    case FragmentoAdmin:
                        MainActivity.currentFragment = FragmentoVisivel.Administrador;
                        newFragment = new AdminMenuFragment();
                        showFragment(newFragment, FragmentoVisivel.Administrador);
                        break;
                    case FragmentoBar:
                        currentFragment = FragmentoVisivel.Bar;
                        super.onBackPressed();
                        break;
                    case FragmentoReservas:
                        currentFragment = FragmentoVisivel.Reservas;
                        super.onBackPressed();
                        break;
                    case FragmentoArtigo:
                        currentFragment = FragmentoVisivel.FragmentoMenu;
                        super.onBackPressed();
                        break;
                    case AdicionarArtigoEmpregadoMesa:
                        // The label becomes DetalheMesa only when RestaurantMenuFragment reports
                        // its menu visible; otherwise it stays as is while the stack is still
                        // popped.
                        if (RestaurantMenuFragment.menuVisible)
                            currentFragment = FragmentoVisivel.DetalheMesa;
                        toolbar.setTitle("Staff Console");
                        super.onBackPressed();
                        break;
                    case AdicionarArtigoAdmin:
                         if (RestaurantMenuFragment.menuVisible)
                             currentFragment = FragmentoVisivel.FragmentoAdmin;
                         super.onBackPressed();
                         break;
                    case Imagem360:
                        newFragment = new ReservationsFragment();
                        showFragment(newFragment, FragmentoVisivel.Reservas);
                        break;
                    case AdicionarArtigo:
                        currentFragment = FragmentoVisivel.FragmentoArtigo;
                        super.onBackPressed();
                        break;
                    case AdicionarPromocao:
                        super.onBackPressed();
                        break;
                    case editarArtigo:
                        currentFragment = FragmentoVisivel.Administrador;
                        super.onBackPressed();
                        break;
                    case Encerramento:
                        currentFragment = FragmentoVisivel.FragmentoAdmin;
                        super.onBackPressed();
                        break;
                    case QrCodeUtilizador:
                        currentFragment = FragmentoVisivel.QrCode;
                        super.onBackPressed();
                        break;
                    default:
                        toolbar.setTitle(R.string.menuPrincipal);
                        // Popping with a null name and the inclusive flag removes every back stack
                        // entry, leaving MainFragment, which onCreate added without
                        // addToBackStack, as the only fragment.
                        fragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                        currentFragment = FragmentoVisivel.Main;
                        break;
                }
            }
            catch (Exception e){
                // Any failure while navigating is logged instead of crashing, leaving the current
                // screen in place.
                Log.e("BackPressedError", AppHelper.getInstance().getStackTraceString(e));
            }
        }
    }

    /**
     * Runs after the server has recorded the new photo date. The date is taken again and the photo
     * is reloaded from profilePhotoUrl with a signature built from it, so Glide treats it as a new
     * image instead of serving the cached one.
     */
    private ResponseCallback photoDateListener = (response,result) ->
    {
        Calendar c = Calendar.getInstance();
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.getDefault());

        Toast.makeText(MainActivity.this, R.string.imagemAtualizadaComExito, Toast.LENGTH_SHORT).show();
        photoUpdateDate  = df.format(c.getTime());
        Glide.with(MainActivity.this)
                .load(profilePhotoUrl)
                .apply(new RequestOptions()
                        .signature(new MediaStoreSignature("image/png", AppHelper.getInstance().parseTimestamp(photoUpdateDate), 0)))
                .into(profileImage);

        // Assumes the profile popup opened by perfilFuncionarioOnClick is still held in
        // profileDialog.
        profileDialog.dismiss();
        drawerLayout.closeDrawers();

        Snackbar delaySnackbar = Snackbar.make(mainLayout, R.string.mensagemDelayFoto, Snackbar.LENGTH_INDEFINITE);
        // Created as indefinite, then given a duration of 7000 ms, so the delay notice stays for
        // seven seconds and then hides on its own.
        delaySnackbar.setDuration(7000);
        delaySnackbar.show();
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Crash reporting is started before the layout is inflated so failures during setup are
        // reported too.
        Fabric.with(this, new Crashlytics());
        setContentView(R.layout.activity_main);

        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        mainLayout = findViewById(R.id.coordinatorMain);

        FirebaseAnalytics.getInstance(this);

        // Keeps the screen awake while this activity is shown; FLAG_SECURE blocks screenshots and
        // hides the content in the recent apps view.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE,
                WindowManager.LayoutParams.FLAG_SECURE);

        drawerLayout = findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawerLayout.addDrawerListener(toggle);
        toggle.syncState();

        NavigationView navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);

        // Everything below comes from the same "Dados" file written at login; missing values
        // default to 0 or an empty string, and the token to "=".
        preferences = getSharedPreferences ("Dados", MODE_PRIVATE);

        employeeType = preferences.getInt("TipoCliente", 0);
        if (employeeType != 3) {
            navigationView.getMenu().findItem(R.id.nav_promocoes).setVisible(false);
            navigationView.getMenu().findItem(R.id.nav_reservas_2us).setVisible(false);
        }
        administratorPermission = preferences.getInt("Administrador", 0);
        barPermission = preferences.getInt("Bar", 0);
        cashierPermission = preferences.getInt("Caixa", 0);
        doorPermission = preferences.getInt("Porteiro", 0);
        projectionPermission = preferences.getInt("Projecoes", 0);
        userName = preferences.getString("Nome", "");
        profilePhotoUrl = preferences.getString("FotoPerfil", "");

        MainActivity.password = preferences.getString("Password", "");
        MainActivity.email = preferences.getString("Email", "");
        employeeId = preferences.getInt("Id_Funcionario", 0);
        token = preferences.getString("Token", "=");
        photoUpdateDate = preferences.getString("DataAtualizacaoFotoFuncionario", "");
        clientId = preferences.getInt("Id_Cliente", 0);

        View navHeader = navigationView.getHeaderView(0);
        profileImage = navHeader.findViewById(R.id.civFuncionarioMenu);

        userNameView = navHeader.findViewById(R.id.tvNomeFuncionarioMenu);
        // Any exception while building the image request is logged so the activity still opens
        // without a photo.
        try {
            Glide.with(this)
                    .load(profilePhotoUrl)
                    .apply(new RequestOptions()
                            .signature(new MediaStoreSignature("image/png", AppHelper.getInstance().parseTimestamp(photoUpdateDate), 0)))
                    .into(profileImage);
        }catch (Exception e){
            Log.e("GlideError", AppHelper.getInstance().getStackTraceString(e));
        }

        userNameView.setText(userName);

        Fragment mainFragment = new MainFragment();
        fragmentManager = getSupportFragmentManager();
        // A recreated activity (the screen turned) gets its fragments back from the saved state
        if (savedInstanceState == null) {
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.add(R.id.frameMain, mainFragment, "MainFragment");
            fragmentTransaction.commit();

            // A notification's "Fragment" extra opens the projections over the main menu
            if (getIntent().getStringExtra("Fragment")!=null && getIntent().getStringExtra("Fragment").length()!=0)
                showFragment(new ProjectionsFragment(), FragmentoVisivel.Projecoes);
        }

    }

    /**
     * Sends the compressed photo off the main thread; the result comes back to onPostExecute on
     * the main thread, where a successful upload triggers the date update request.
     */
    @SuppressLint("StaticFieldLeak")
    private class PhotoUploadTask extends AsyncTask<Uri, Void, Response> {

        @Override
        protected final Response doInBackground(Uri... uris) {

            try {
                // The Uri is built with Uri.fromFile, so its path is the absolute path of the
                // compressed file.
                String absolutePath = uris[0].getPath();
                final File photoFile = new File(absolutePath);
                String photoType = AppHelper.getInstance().getMimeType(photoFile.getPath());

                final OkHttpClient client = new OkHttpClient();
                final RequestBody requestBodyFile = RequestBody.create(MediaType.parse(photoType), photoFile);

                // The file goes in the "uploaded_file" part with the employee id as its file name,
                // next to a "type" field holding the MIME type worked out from the path.
                final MultipartBody requestBody = new MultipartBody.Builder()
                        .setType(MultipartBody.FORM)
                        .addFormDataPart("type", photoType)
                        .addFormDataPart("uploaded_file", String.valueOf(employeeId), requestBodyFile)
                        .build();

                final Request request = new Request.Builder().url("http://service.example/Imagens/Funcionarios/uploadImagem.php").post(requestBody).build();

                return client.newCall(request).execute();

            }
            catch (Exception e){
                Log.e("AsynkTaskError", AppHelper.getInstance().getStackTraceString(e));
                // A null result tells onPostExecute the upload failed, so it shows the error
                // toast.
                return null;
            }
        }

        @Override
        protected void onPostExecute(Response response) {
            try {
                super.onPostExecute(response);
                if (response == null) {
                    Toast.makeText(MainActivity.this, R.string.erro, Toast.LENGTH_SHORT).show();
                } else {
                    if (response.isSuccessful()) {
                        // Only after a successful upload is the photo date updated on the service;
                        // photoDateListener then refreshes the image and closes the profile popup.
                        RequestPackage requestPackage = new RequestPackage();
                        requestPackage.setUri("https://funcionario.service.example/WebServiceFuncionario.asmx/AtualizarDataFotoPerfil");
                        requestPackage.putParam("Token", token);
                        requestPackage.putParam("Id_Funcionario", String.valueOf(employeeId));

                        ConnectionTokenManager.getInstance().start(MainActivity.this, requestPackage, photoDateListener, null, mainLayout,  false);
                    } else {
                        Toast.makeText(MainActivity.this, R.string.erro, Toast.LENGTH_SHORT).show();
                    }
                }
            }
            catch (Exception e){
                Log.e("AsynkTaskError", AppHelper.getInstance().getStackTraceString(e));
            }
        }
    }

    private ResponseCallback barInsertListener = (response,result) ->
            showFragment(new BarFragment(), FragmentoVisivel.Bar);

    ItemClickListener barClickListener = (view, position) ->
    {
        // Reads the bar from the list barsCallback parsed, so the position must match the order in
        // which the popup shows them.
        int barId = bars.get(position).getId();

        barsDialog.dismiss();

        // Saved locally before the server is told, so the chosen bar id is kept even while
        // InserirId_Bar is in flight.
        preferences.edit().putInt("Id_Bar", barId).apply();

        RequestPackage requestPackage = new RequestPackage();
        requestPackage.setUri("https://funcionario.service.example/WebServiceFuncionario.asmx/InserirId_Bar");
        requestPackage.putParam("Id_Funcionario", String.valueOf(employeeId));
        requestPackage.putParam("Token", token);
        requestPackage.putParam("Id_Bar", String.valueOf(barId));

        ConnectionTokenManager.getInstance().start(MainActivity.this, requestPackage, barInsertListener, null, mainLayout,  false);
    };

    private ResponseCallback barsCallback = (response, result) ->
    {
            // The XML response is turned into bar items and shown as a choice list whose clicks go
            // to barClickListener.
            bars = new BarListParser().parse(response);

            barsDialog = new ClientChoicePopup();
            barsDialog.show(mainLayout, this, bars, barClickListener);
    };


    private ResponseCallback activeCallback = (response,result) ->
    {
        statusText.setText(getString(R.string.ativado));
        actionButton.setVisibility(View.GONE);
        progressBar.setVisibility(View.GONE);
    };

    private ResponseCallback blockCallback = (response,result) ->
    {
        Toast.makeText(MainActivity.this, "Bloqueio de pedidos remotos feito com sucesso", Toast.LENGTH_LONG).show();
    };

    private ResponseCallback statusCallback = (response,result) ->
    {
        // Skips the namespace and the two characters that close the opening tag.
        int isBlocked = Integer.parseInt(response.substring(
                response.indexOf("http://service.example/") + 23 + 2,
                response.lastIndexOf("</int>")
        ));

        statusText.setText(isBlocked == 0 ? "Ativado" : "Desativado");

        actionButton.setVisibility(isBlocked == 0 ? View.GONE : View.VISIBLE);
        progressBar.setVisibility(View.GONE);
    };

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            // Both the CAMERA and READ_EXTERNAL_STORAGE grants must arrive, in a two-entry result,
            // before the cropper starts; a partial grant does nothing. This path always uses an
            // oval crop shape.
            if (requestCode == 999 && grantResults.length == 2 && grantResults[0] == PackageManager.PERMISSION_GRANTED
                    && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                CropImage.ActivityBuilder builder = CropImage.activity();
                builder.setCropShape(CropImageView.CropShape.OVAL);
                builder.setFixAspectRatio(true);
                builder.start(this);
            }
    }

public void perfilFuncionarioOnClick(View view) {
    // The popup gets the current profile data and token; it is kept in profileDialog so
    // photoDateListener can dismiss it after a photo update.
    profileDialog = new ProfileEditPopup();
    profileDialog.show(view, this, profilePhotoUrl, MainActivity.userName, MainActivity.password, MainActivity.email, employeeId, token, photoUpdateDate, false, getSupportFragmentManager());
}

private ResponseCallback reservationsListener = (response, result) ->
{
    FloorPlanParser floorParser = new FloorPlanParser();
    // FloorPlanParser turns the ObterPisosMesasReservas response into ReservationsData, from which
    // only the reservations list is passed on.
    ReservationsData items = floorParser.parse(response);

    Bundle args = new Bundle();

    args.putParcelableArrayList("Reservas", items.getReservations());

    // Closes the progress popup opened in GestaoReservasOnClick before the list fragment replaces
    // the screen.
    loadingDialog.dismissWhenReady();

    Fragment newFragment = new ListReservationsFragment();
    newFragment.setArguments(args);
    showFragment(newFragment, FragmentoVisivel.Reservas);
};

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }
}
