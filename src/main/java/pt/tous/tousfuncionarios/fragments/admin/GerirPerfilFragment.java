/*
 * Lets an employee register a new partner venue or edit the saved one: a long form is checked,
 * sent to a web service, and the partner's images are uploaded. In edit mode onCreateView fetches
 * the partner and callbackDados fills the form; each image the user crops is then uploaded at once
 * by UploadImagemTask. On save, submitForm checks the fields in a fixed order and posts the
 * partner. callbackParceiro then queues amenity and cuisine requests in listaPedidos, which
 * enviarProximoPedido and callbackComodidade send one at a time. For a new partner, cropped images
 * wait in listaFotos with name suffixes in idsFotosGaleria and are uploaded one by one through
 * UploadFotosTask and callbackGaleria, ending with a local broadcast of the new id and type.
 */
package pt.tous.tousfuncionarios.fragments.admin;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.util.Patterns;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.AppCompatSpinner;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.signature.MediaStoreSignature;
import com.google.android.material.textfield.TextInputLayout;
import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageView;
import com.zxy.tiny.Tiny;
import com.zxy.tiny.core.FileCompressEngine;

import app.adapters.FeatureAdapter;
import app.listeners.ItemClickListener;
import app.listeners.ResponseCallback;
import app.models.Cliente;
import app.models.Comodidade;
import app.models.ClienteInfo;
import app.models.Galeria;
import app.xml.parser.ClienteXmlParser;

import java.io.File;
import java.util.ArrayList;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import pt.tous.tousfuncionarios.R;
import pt.tous.tousfuncionarios.activity.MainActivity;
import pt.tous.tousfuncionarios.classes.popUpWindows.ProgressPopup;
import pt.tous.tousfuncionarios.classes.popUpWindows.ImageZoomPopup;
import pt.tous.tousfuncionarios.classes.utils.AppHelper;
import pt.tous.tousfuncionarios.classes.utils.ConnectionTokenManager;
import pt.tous.tousfuncionarios.classes.utils.RequestPackage;

public class GerirPerfilFragment extends Fragment
{
    // Variaveis
    private Cliente dadosParceiro = null;

    /**
     * Slot chosen by the last tap on an image, set in selecionarFoto before cropping starts and
     * read in the compression callback to know which view, Uri field and name suffix the result
     * belongs to.
     */
    private FotoCarregamento fotoAtual = null;

    /**
     * SharedPreferences file "Dados", opened in onCreateView; submitForm reads Id_Cliente from it
     * again when posting.
     */
    private SharedPreferences preferencias;

    /**
     * One progress dialog shared by the initial load, the save chain and the photo uploads; each
     * chain ends by calling dismissWhenReady on it.
     */
    private ProgressPopup dialogoCarregamento = new ProgressPopup();
    private ImageZoomPopup popupImagePicker;

    private View rootView;

    /**
     * Name suffixes kept in step with listaFotos: entry i is appended to the partner id when file
     * i is uploaded, with _1 for the logo, _2 for the background and _3 to _8 for the six gallery
     * slots.
     */
    private ArrayList<String> idsFotosGaleria = new ArrayList<>();
    /**
     * Cuisine types shown as chips in gridTiposCozinha, filled from the server in edit mode or
     * from the spinner; they are sent to the server only when the type is restaurant.
     */
    private ArrayList<String> tiposCozinhaSelecionados = new ArrayList<>();
    /**
     * Compressed image files picked while registering a new partner; replacing a slot removes its
     * old entry, so the list holds at most one file per slot, eight in all.
     */
    private ArrayList<Uri> listaFotos = new ArrayList<>();
    /**
     * Gallery entries from the server in slot order; its size decides whether a slot already has
     * an image, both in selecionarFoto and for the Nova flag sent with an upload.
     */
    private ArrayList<Galeria> listaGaleria = new ArrayList<>();
    private ArrayList<Comodidade> listaComodidades = new ArrayList<>();
    /**
     * Queue of amenity and cuisine requests built after the partner is stored and sent one at a
     * time, indexed by indexComodidade.
     */
    private ArrayList<RequestPackage> listaPedidos = new ArrayList<>();

    /**
     * Type code "1" to "4" chosen in submitForm from the checked radio button; the upload
     * callbacks later parse it as an integer for the broadcast.
     */
    private String tipoCliente;
    /**
     * Id returned by the partner insert; used for the follow-up requests and as the prefix of
     * uploaded file names in the new-partner flow.
     */
    private String idCliente;
    /**
     * District loaded from the server; empty until then, so the district listener never restores
     * indexConcelho for a district picked before the data arrived.
     */
    private String distritoAtual = "";
    /**
     * Dialling prefixes, read by the same position as the country names shown in both prefix
     * spinners.
     */
    private String[] indicativos;

    /**
     * The false initialiser applies only to novoParceiro; temLogotipo and temGaleria also start
     * false and become true when the data fetch starts or when a logo or gallery image is picked,
     * and submitForm refuses to save without them.
     */
    private boolean temLogotipo, temGaleria, novoParceiro = false;
    /**
     * Set by the two crop starters and read after cropping: the logo keeps the compressor's
     * default options while any other photo is resized.
     */
    private boolean escolhendoLogotipo = false;

    /**
     * lotacaoNormal and lotacaoVip are kept current by the capacity watchers and are what
     * submitForm sends; indexConcelho remembers the loaded concelho position; indexFoto and
     * indexComodidade are the cursors of the upload chain and the request chain.
     */
    private int idClienteSalvo, lotacaoNormal, lotacaoVip, indexConcelho, indexFoto, indexComodidade;

    // Elemenos de interface
    private TextView textContadorNome, textContadorBiografia, textLotacaoTotal, textTipoParceiro, textIndicativo, textIndicativoApoio;

    private EditText editNome, editBiografia, editEmail, editContacto, editEmailApoio, editContatoApoio, editMorada, editSite, editFacebook, editInstagram, editYoutube, editTwitter, editLotacaoNormal, editLotacaoVip, editValorMedio, editLatitude, editLongitude;
    private RadioButton radioDisco, radioBar, radioRestaurante, radioOutros;
    private ImageView imageFotoFundo, imageLogotipo, imageGaleria1, imageGaleria2, imageGaleria3, imageGaleria4, imageGaleria5, imageGaleria6;
    private GridLayout gridTiposCozinha;
    private SwitchCompat switchApoio;
    private RecyclerView recyclerComodidades;

    private AppCompatSpinner spinnerIndicativo, spinnerIndicativoApoio, spinnerDistrito, spinnerConcelho, spinnerTipoCozinha;
    private RadioGroup radioGroupTipo;
    private TextInputLayout layoutNome, layoutApoioTelefone, layoutApoioEmail, layoutEmail, layoutBiografia, layoutContato, layoutMorada, layoutLotacaoNormal, layoutValorMedio, layoutLatitude, layoutLongitude;

    // Carregamento de imagens
    private Uri logoUri;
    /**
     * Uri of the last compressed file per slot; in the new-partner flow these are the same objects
     * stored in listaFotos, which lets a replacement find its old entry by reference.
     */
    private Uri fotoFundoUri, galeria1Uri, galeria2Uri, galeria3Uri, galeria4Uri, galeria5Uri, galeria6Uri;

    // Listeners
    private ResponseCallback callbackParceiro = (result, params) -> {
        // Id do cliente devolvido pelo WebService dentro da resposta XML
        idCliente = result.substring(result.indexOf("http://portal.example/") + 24, result.lastIndexOf("</int>"));
        // The id was cut from the XML reply just above, starting 24 characters past where the
        // portal marker begins and ending at the last closing int tag; once the partner is stored,
        // progress moves to 10 before the follow-up requests.
        dialogoCarregamento.setProgress(10);

        // Comodidades
        int i = 0, j = 0;
        // Queues one request per selected amenity; submitForm has already refused to save with
        // none selected, so listaPedidos holds at least one request before enviarProximoPedido
        // reads its first entry.
        for (Comodidade comodidade : listaComodidades)
            if (comodidade.isSelecionada())
            {
                RequestPackage packageComodidade = new RequestPackage();
                packageComodidade.setUrl("https://staff.portal.example/WebServiceFuncionario.asmx/InserirComodidade25");
                packageComodidade.setParam("Id_Cliente", idCliente);
                packageComodidade.setParam("Id_Comodidade", String.valueOf(comodidade.getId()));
                // Only the first request of each kind carries "1" and the rest "0": three selected
                // amenities give 1, 0, 0, and the cuisine loop keeps its own counter j, so its
                // first request also gets 1.
                packageComodidade.setParam("Primeiro", i == 0 ? "1" : "0");
                listaPedidos.add(packageComodidade);

                i++;
            }

        // Tipos de cozinha
        if (tipoCliente.equals("3"))
            for (String tipo : tiposCozinhaSelecionados)
            {
                // Cuisine requests are added only for type "3" and come after all amenity
                // requests, so they are sent last.
                RequestPackage packageCozinha = new RequestPackage();
                packageCozinha.setUrl("https://staff.portal.example/WebServiceFuncionario.asmx/InserirTipoCozinha25");
                packageCozinha.setParam("Id_Cliente", idCliente);
                packageCozinha.setParam("TipoCozinha", tipo);
                packageCozinha.setParam("Primeiro", j == 0 ? "1" : "0");
                listaPedidos.add(packageCozinha);

                j++;
            }

        // Starts the chain with the request at indexComodidade; callbackComodidade sends each
        // following one.
        enviarProximoPedido();
    };

    /**
     * Runs after a gallery image has been registered. It moves on to the next file or, after the
     * last one, closes the dialog and broadcasts the new partner's id and type. UploadFotosTask
     * ends the same way when the last file is a logo or background.
     */
    private ResponseCallback callbackGaleria = (result, params) -> {
        indexFoto++;
        if (indexFoto < listaFotos.size())
        {
            // Progress grows by 10 per file on top of the 10 given for the partner insert: moving
            // to index 2 shows 40, and the highest index, 7 with eight files, shows 90 before the
            // final 100.
            dialogoCarregamento.setProgress((indexFoto + 2) * 10);
            uploadFotosGaleria();
        }
        else
        {
            dialogoCarregamento.setProgress(100);
            dialogoCarregamento.dismissWhenReady();
            // The broadcast carries the id and the type as integers, so idCliente and tipoCliente
            // must hold only digits at this point.
            Intent flagIntent = new Intent();
            flagIntent.putExtra("Id_Cliente", Integer.parseInt(idCliente));
            flagIntent.putExtra("TipoCliente", Integer.parseInt(tipoCliente));
            flagIntent.setAction("pt.tous.tousfuncionarios.MudarHorario");
            LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(flagIntent);
        }
    };

    /**
     * Fills the form from the XML reply of the data fetch; it replaces the amenity list and the
     * cuisine selections, so anything chosen before the reply arrived is dropped.
     */
    private ResponseCallback callbackDados = (output, params) -> {
        // Local copy of the prefix array, read the same way as the field of the same name.
        String[] indicativos = getResources().getStringArray(R.array.indicativos);

        ClienteXmlParser parser = new ClienteXmlParser();
        ClienteInfo clienteInfo = parser.parseCliente(output);

        listaComodidades = clienteInfo.getComodidades();
        tiposCozinhaSelecionados = clienteInfo.getTiposCozinha();

        // Dados do parceiro
        dadosParceiro = clienteInfo.getCliente();

        // Dados da galeria
        listaGaleria = clienteInfo.getGaleria();

        // Rebuilds the amenity grid from the server list so the selection shown matches the
        // partner's saved amenities.
        FeatureAdapter adapter = new FeatureAdapter(listaComodidades, getActivity());
        recyclerComodidades.setAdapter(adapter);

        // Each saved cuisine type becomes a chip; tapping a chip removes both the chip and its
        // name from tiposCozinhaSelecionados, as with chips added from the spinner.
        for (String tipo : tiposCozinhaSelecionados)
        {
            TextView tipoCozinha = new TextView(getActivity());

            tipoCozinha.setBackgroundResource(R.drawable.fundo_branco_retangular);
            tipoCozinha.setText(tipo);
            tipoCozinha.setTextSize(16);
            tipoCozinha.setPadding(2, 2, 2, 2);
            tipoCozinha.setGravity(Gravity.CENTER);

            tipoCozinha.setOnClickListener(v -> {
                tiposCozinhaSelecionados.remove(tipoCozinha.getText().toString());
                gridTiposCozinha.removeView(tipoCozinha);
            });

            gridTiposCozinha.addView(tipoCozinha);
        }

        // Preenchimento da interface
        editNome.setText(dadosParceiro.getNome());
        // Type codes 1 to 4 map to disco, bar, restaurant and others, the same codes submitForm
        // sends; only restaurant shows and fills the average value field.
        switch (dadosParceiro.getTipoCliente())
        {
            case 1:
                radioDisco.setChecked(true);
                break;
            case 2:
                radioBar.setChecked(true);
                break;
            case 3:
                radioRestaurante.setChecked(true);
                layoutValorMedio.setVisibility(View.VISIBLE);
                editValorMedio.setText(String.valueOf(dadosParceiro.getValorMedio()));
                break;
            case 4:
                radioOutros.setChecked(true);
                break;
        }

        // Setting these texts fires the capacity watchers, which also fill lotacaoNormal,
        // lotacaoVip and the total label, so saving without touching the boxes still sends the
        // loaded values.
        editLotacaoNormal.setText(String.valueOf(dadosParceiro.getLotacaoNormal()));
        editLotacaoVip.setText(String.valueOf(dadosParceiro.getLotacaoVip()));
        editBiografia.setText(dadosParceiro.getDescricao());

        // Contacto
        int posicao_indicativo = 0;
        // The stored contact is expected as prefix, space, number; the loop selects the spinner
        // row whose prefix equals the part before the first space. For "+44 123" it selects the
        // "+44" row, and the field below receives "123".
        for (String prefixo : indicativos)
        {
            if (prefixo.equals(dadosParceiro.getContato().substring(0, dadosParceiro.getContato().indexOf(" "))))
                spinnerIndicativo.setSelection(posicao_indicativo);

            posicao_indicativo++;
        }
        editContacto.setText(dadosParceiro.getContato().substring(dadosParceiro.getContato().indexOf(" ") + 1));
        editEmail.setText(dadosParceiro.getEmail());

        // Padding is cleared before Glide fills the view; the signature built from the stored
        // image date makes Glide load the image again whenever that date changes instead of
        // reusing its cached copy.
        imageLogotipo.setPadding(0, 0, 0, 0);
        try
        {
            Glide.with(getActivity()).load(dadosParceiro.getLogotipo()).apply(new RequestOptions()
                    .signature(new MediaStoreSignature("image/png", AppHelper.getInstance().parseTimestamp(dadosParceiro.getDataLogotipo()), 0))).into(imageLogotipo);

            imageFotoFundo.setPadding(0, 0, 0, 0);
            Glide.with(getActivity()).load(dadosParceiro.getFotoFundo()).apply(new RequestOptions()
                    .signature(new MediaStoreSignature("image/png", AppHelper.getInstance().parseTimestamp(dadosParceiro.getDataFotoFundo()), 0))).into(imageFotoFundo);
        }
        catch (Exception ex)
        {
            // A failure while loading the images is only logged, so the rest of the form is still
            // filled.
            Log.e("AsynkTaskError", AppHelper.getInstance().getStackTraceString(ex));
        }

        // Contacto de apoio
        if (dadosParceiro.getContatoApoio() != null)
        {
            // A support contact containing "@" is treated as an e-mail and turns the switch on,
            // whose listener shows the e-mail field; any other value is split into prefix and
            // number like the main contact.
            if (dadosParceiro.getContatoApoio().contains("@"))
            {
                switchApoio.setChecked(true);
                editEmailApoio.setText(dadosParceiro.getContatoApoio());
            }
            else
            {
                posicao_indicativo = 0;
                for (String prefixo : indicativos)
                {
                    if (prefixo.equals(dadosParceiro.getContatoApoio().substring(0, dadosParceiro.getContatoApoio().indexOf(" "))))
                        spinnerIndicativoApoio.setSelection(posicao_indicativo);
                    posicao_indicativo++;
                }
                editContatoApoio.setText(dadosParceiro.getContatoApoio().substring(dadosParceiro.getContatoApoio().indexOf(" ") + 1));
            }
        }

        editMorada.setText(dadosParceiro.getMorada());

        // distritoAtual is set before the district spinner changes, so its listener can recognise
        // the loaded district and restore indexConcelho.
        distritoAtual = dadosParceiro.getDistrito();
        String[] distritos = getResources().getStringArray(R.array.Distritos);
        int index = 0;
        for (String distrito : distritos)
        {
            if (distrito.equals(dadosParceiro.getDistrito()))
                spinnerDistrito.setSelection(index);
            index++;
        }

        // Selecting the district lets its listener later replace the concelho adapter, which drops
        // the selection made here; keeping the position in indexConcelho lets that listener apply
        // it again.
        String[] concelhos = getResources().getStringArray(getConcelhosArrayId(dadosParceiro.getDistrito()));
        index = 0;
        for (String concelho : concelhos)
        {
            if (concelho.equals(dadosParceiro.getConcelho()))
            {
                spinnerConcelho.setSelection(index);
                indexConcelho = index;
            }
            index++;
        }

        editLatitude.setText(dadosParceiro.getLatitude());
        editLongitude.setText(dadosParceiro.getLongitude());
        editSite.setText(dadosParceiro.getSite());
        editFacebook.setText(dadosParceiro.getFacebook());
        editInstagram.setText(dadosParceiro.getInsta());
        editYoutube.setText(dadosParceiro.getYoutube());
        editTwitter.setText(dadosParceiro.getTwitter());

        // Gallery entries go to the six image views in list order; any entry past the sixth
        // matches no case and is skipped.
        index = 0;
        for (Galeria itemGaleria : listaGaleria)
        {
            try
            {
                switch (index)
                {
                    case 0:
                        imageGaleria1.setPadding(0, 0, 0, 0);
                        Glide.with(getActivity()).load(itemGaleria.getUrl()).apply(new RequestOptions().signature(new MediaStoreSignature("image/png", AppHelper.getInstance().parseTimestamp(itemGaleria.getData()), 0))).into(imageGaleria1);
                        break;
                    case 1:
                        imageGaleria2.setPadding(0, 0, 0, 0);
                        Glide.with(getActivity()).load(itemGaleria.getUrl()).apply(new RequestOptions().signature(new MediaStoreSignature("image/png", AppHelper.getInstance().parseTimestamp(itemGaleria.getData()), 0))).into(imageGaleria2);
                        break;
                    case 2:
                        imageGaleria3.setPadding(0, 0, 0, 0);
                        Glide.with(getActivity()).load(itemGaleria.getUrl()).apply(new RequestOptions().signature(new MediaStoreSignature("image/png", AppHelper.getInstance().parseTimestamp(itemGaleria.getData()), 0))).into(imageGaleria3);
                        break;
                    case 3:
                        imageGaleria4.setPadding(0, 0, 0, 0);
                        Glide.with(getActivity()).load(itemGaleria.getUrl()).apply(new RequestOptions().signature(new MediaStoreSignature("image/png", AppHelper.getInstance().parseTimestamp(itemGaleria.getData()), 0))).into(imageGaleria4);
                        break;
                    case 4:
                        imageGaleria5.setPadding(0, 0, 0, 0);
                        Glide.with(getActivity()).load(itemGaleria.getUrl()).apply(new RequestOptions().signature(new MediaStoreSignature("image/png", AppHelper.getInstance().parseTimestamp(itemGaleria.getData()), 0))).into(imageGaleria5);
                        break;
                    case 5:
                        imageGaleria6.setPadding(0, 0, 0, 0);
                        Glide.with(getActivity()).load(itemGaleria.getUrl()).apply(new RequestOptions().signature(new MediaStoreSignature("image/png", AppHelper.getInstance().parseTimestamp(itemGaleria.getData()), 0))).into(imageGaleria6);
                        break;
                }
            }
            catch (Exception e)
            {
                Log.e("GlideError", AppHelper.getInstance().getStackTraceString(e));
            }

            index++;
        }

        // Closes the dialog opened in onCreateView once the form is filled.
        dialogoCarregamento.dismissWhenReady();
    };

    /**
     * Only reports success; the new image was already shown locally before the upload started.
     */
    private ResponseCallback callbackImagemAtualizada = (output, params) -> Toast.makeText(getActivity(), R.string.imagemAtualizadaComExito, Toast.LENGTH_LONG).show();

    /**
     * Advances the request queue; when it is exhausted, a new partner goes on to the photo
     * uploads, while an edited partner is finished because its images were uploaded as they were
     * picked.
     */
    private ResponseCallback callbackComodidade = (output, params) -> {
        indexComodidade++;
        // A failed request does not reach this callback from the code shown, so the chain stops on
        // that request.
        if (indexComodidade < listaPedidos.size())
            enviarProximoPedido();
        else // Enviar fotos do carregamento da função no ecrã Cadastro
            if (novoParceiro)
                uploadFotosGaleria();
            else
            {
                dialogoCarregamento.setProgress(100);
                dialogoCarregamento.dismissWhenReady();
                Toast.makeText(getActivity(), R.string.dadosAtualizadosComSucesso, Toast.LENGTH_LONG).show();
            }
    };

    /**
     * Image slots a user can tap; each maps to one image view, one Uri field and one name suffix
     * in the compression callback.
     */
    private enum FotoCarregamento
    {
        FotoFundo,
        Logotipo,
        Galeria1,
        Galeria2,
        Galeria3,
        Galeria4,
        Galeria5,
        Galeria6
    }

    // Overrides
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // The inflated root is kept for view lookups and is passed to the dialogs, popups and
        // connection manager used later.
        rootView = inflater.inflate(R.layout.fragment_gerir_perfil, container, false);

        // The toolbar is a static field on MainActivity and may be null, hence the check.
        if (MainActivity.toolbar != null)
            MainActivity.toolbar.setTitle(R.string.gerirEspaco);

        // Elementos de interface
        editNome = rootView.findViewById(R.id.etNomeParceiro);
        editBiografia = rootView.findViewById(R.id.etBiografia);
        editEmail = rootView.findViewById(R.id.etEmailParceiro);
        editContacto = rootView.findViewById(R.id.etNumeroContacto);
        editContatoApoio = rootView.findViewById(R.id.etNumeroApoio);
        editEmailApoio = rootView.findViewById(R.id.etEmailApoio);
        editMorada = rootView.findViewById(R.id.etMorada);
        editSite = rootView.findViewById(R.id.etSite);
        editFacebook = rootView.findViewById(R.id.etFace);
        editInstagram = rootView.findViewById(R.id.etInsta);
        editYoutube = rootView.findViewById(R.id.etYoutube);
        editTwitter = rootView.findViewById(R.id.etTwitter);
        editLotacaoNormal = rootView.findViewById(R.id.etLotacaoNormal);
        editLotacaoVip = rootView.findViewById(R.id.etLotacaoVip);
        editValorMedio = rootView.findViewById(R.id.etValorMedio);
        editLatitude = rootView.findViewById(R.id.etLatitude);
        editLongitude = rootView.findViewById(R.id.etLongitude);
        radioDisco = rootView.findViewById(R.id.rbDisco);
        radioBar = rootView.findViewById(R.id.rbBar);
        radioRestaurante = rootView.findViewById(R.id.rbRest);
        radioOutros = rootView.findViewById(R.id.rbOutros);
        textLotacaoTotal = rootView.findViewById(R.id.tvLotacaoTotal);
        textTipoParceiro = rootView.findViewById(R.id.tvTipoParceiro);
        textIndicativo = rootView.findViewById(R.id.tvIndicativo);
        textIndicativoApoio = rootView.findViewById(R.id.tvIndicativoApoio);
        textContadorNome = rootView.findViewById(R.id.tvContadorNomeParceiro);
        textContadorBiografia = rootView.findViewById(R.id.tvContadorBiografiaParceiro);
        gridTiposCozinha = rootView.findViewById(R.id.gridLayout);
        recyclerComodidades = rootView.findViewById(R.id.rvComodidades);
        // These two checkboxes are locals; the listeners below keep them through their lambdas.
        AppCompatCheckBox autoFill = rootView.findViewById(R.id.cbPreenchimentoAutomatico);
        AppCompatCheckBox checkTerms = rootView.findViewById(R.id.cbTermos);
        spinnerIndicativo = rootView.findViewById(R.id.spnIndicativo);
        spinnerIndicativoApoio = rootView.findViewById(R.id.spnIndicativoApoio);
        spinnerDistrito = rootView.findViewById(R.id.spnDistrito);
        spinnerConcelho = rootView.findViewById(R.id.spnConcelho);
        spinnerTipoCozinha = rootView.findViewById(R.id.spnTipoCozinha);
        switchApoio = rootView.findViewById(R.id.switchApoio);
        layoutApoioTelefone = rootView.findViewById(R.id.tilApoioTelefone);
        layoutApoioEmail = rootView.findViewById(R.id.tilApoioEmail);
        layoutNome = rootView.findViewById(R.id.tilNomeParceiro);
        layoutEmail = rootView.findViewById(R.id.tilEmail);
        layoutBiografia = rootView.findViewById(R.id.tilBiografia);
        layoutContato = rootView.findViewById(R.id.tilContato);
        layoutMorada = rootView.findViewById(R.id.tilMorada);
        layoutLotacaoNormal = rootView.findViewById(R.id.tilLotacaoNormal);
        layoutValorMedio = rootView.findViewById(R.id.tilValorMedio);
        layoutLatitude = rootView.findViewById(R.id.tilLatitude);
        layoutLongitude = rootView.findViewById(R.id.tilLongitude);
        imageFotoFundo = rootView.findViewById(R.id.ivFotoFundo);
        imageLogotipo = rootView.findViewById(R.id.ivLogotipo);
        imageGaleria1 = rootView.findViewById(R.id.ivGaleria1);
        imageGaleria2 = rootView.findViewById(R.id.ivGaleria2);
        imageGaleria3 = rootView.findViewById(R.id.ivGaleria3);
        imageGaleria4 = rootView.findViewById(R.id.ivGaleria4);
        imageGaleria5 = rootView.findViewById(R.id.ivGaleria5);
        imageGaleria6 = rootView.findViewById(R.id.ivGaleria6);
        Button buttonGuardar = rootView.findViewById(R.id.btnGuardarParceiro);

        // Cached for the prefix spinner listeners and for submitForm, which index it with the
        // selected spinner position.
        indicativos = getResources().getStringArray(R.array.indicativos);

        // Dados guardados nas preferências
        preferencias = getActivity().getSharedPreferences("Dados", Context.MODE_PRIVATE);

        // Values saved elsewhere in the app; 0 is used when a key is missing.
        idClienteSalvo = preferencias.getInt("Id_Cliente", 0);
        int funcionarioID = preferencias.getInt("Id_Funcionario", 0);
        String token = preferencias.getString("Token", "=");

        // Definição de preenchimento automático da descrição
        radioGroupTipo = rootView.findViewById(R.id.rgTipoParceiro);

        // Tipos de cozinha
        String[] tiposCozinha = getResources().getStringArray(R.array.tiposCozinha);
        // Pattern used by every spinner here: the selected item's text is coloured gold, while
        // dropdown rows keep the default look.
        ArrayAdapter<String> adapterTipoCozinha = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_dropdown_item, tiposCozinha)
        {
            @Override
            public View getDropDownView(int index, View convertView, ViewGroup parent)
            {
                return super.getDropDownView(index, convertView, parent);
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent)
            {
                View v = super.getView(position, convertView, parent);

                ((TextView) v).setTextColor(getResources().getColor(R.color.gold2us));

                return v;
            }
        };
        spinnerTipoCozinha.setAdapter(adapterTipoCozinha);

        // Position 0 is a placeholder row. Picking another type adds a chip and the name unless
        // that name is already selected, then resets the spinner to the placeholder for the next
        // pick.
        spinnerTipoCozinha.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
            {
                if (position != 0)
                {
                    boolean jaSelecionouAntes = false;

                    for (String tipo : tiposCozinhaSelecionados)
                        if (tipo.equals(spinnerTipoCozinha.getSelectedItem().toString()))
                            jaSelecionouAntes = true;

                    if (!jaSelecionouAntes)
                    {
                        TextView tipoCozinha = new TextView(getActivity());

                        tipoCozinha.setBackgroundResource(R.drawable.fundo_branco_retangular);
                        tipoCozinha.setText(spinnerTipoCozinha.getSelectedItem().toString());
                        tipoCozinha.setTextSize(16);
                        tipoCozinha.setPadding(2, 2, 2, 2);
                        tipoCozinha.setGravity(Gravity.CENTER);

                        tipoCozinha.setOnClickListener(v -> {
                            tiposCozinhaSelecionados.remove(tipoCozinha.getText().toString());
                            gridTiposCozinha.removeView(tipoCozinha);
                        });

                        gridTiposCozinha.addView(tipoCozinha);

                        tiposCozinhaSelecionados.add(spinnerTipoCozinha.getSelectedItem().toString());

                        // Resetting to position 0, which the listener ignores, adds nothing and
                        // lets the same row fire again when picked later.
                        spinnerTipoCozinha.setSelection(0);
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent)
            {
            }
        });

        // Restaurant shows the cuisine spinner and the average value field; any other type hides
        // them. With auto-fill checked, the description is replaced by the template for the chosen
        // type.
        radioGroupTipo.setOnCheckedChangeListener((group, checkedId) -> {
            if (checkedId == R.id.rbRest)
            {
                spinnerTipoCozinha.setVisibility(View.VISIBLE);
                layoutValorMedio.setVisibility(View.VISIBLE);

                if (autoFill.isChecked())
                    editBiografia.setText(R.string.descricaoRestaurante);
            }
            else
            {
                spinnerTipoCozinha.setVisibility(View.GONE);
                layoutValorMedio.setVisibility(View.GONE);

                if (autoFill.isChecked())
                    editBiografia.setText(R.string.descricaoDiscoteca);
            }
        });

        // Attaches the text watchers that clear errors, update the counters and keep the capacity
        // fields in step.
        adicionarValidacoes();

        // Handlers dos spinners
        // Distritos
        String[] arraySpinner = getResources().getStringArray(R.array.Distritos);
        ArrayAdapter<String> adapterDistritos = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_dropdown_item, arraySpinner)
        {
            @Override
            public View getDropDownView(int index, View convertView, ViewGroup parent)
            {
                return super.getDropDownView(index, convertView, parent);
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent)
            {
                View v = super.getView(position, convertView, parent);

                ((TextView) v).setTextColor(getResources().getColor(R.color.gold2us));

                return v;
            }
        };
        spinnerDistrito.setAdapter(adapterDistritos);

        // Each district pick rebuilds the concelho adapter from that district's array, and a pick
        // equal to the loaded district restores the saved position. With Porto loaded at concelho
        // position 5, switching to Braga shows position 0 and switching back to Porto shows 5
        // again.
        spinnerDistrito.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
            {
                // Made visible again here because getConcelhosArrayId hides it for unknown names
                // such as the placeholder row.
                spinnerConcelho.setVisibility(View.VISIBLE);

                // Concelhos
                String[] arraySpinner = getResources().getStringArray(getConcelhosArrayId(spinnerDistrito.getSelectedItem().toString()));
                ArrayAdapter<String> adapterConcelhos = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_dropdown_item, arraySpinner)
                {
                    @Override
                    public View getDropDownView(int index, View convertView, ViewGroup parent)
                    {
                        return super.getDropDownView(index, convertView, parent);
                    }

                    @Override
                    public View getView(int position, View convertView, ViewGroup parent)
                    {
                        View v = super.getView(position, convertView, parent);

                        ((TextView) v).setTextColor(getResources().getColor(R.color.gold2us));

                        return v;
                    }
                };
                spinnerConcelho.setAdapter(adapterConcelhos);

                // Other districts keep the new adapter's first row.
                if (distritoAtual.equals(spinnerDistrito.getSelectedItem().toString()))
                    spinnerConcelho.setSelection(indexConcelho);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent)
            {
            }
        });

        // Indicativos
        String[] arraySpinnerPaises = getResources().getStringArray(R.array.paises);
        ArrayAdapter<String> adapterPaises = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_dropdown_item, arraySpinnerPaises)
        {
            @Override
            public View getDropDownView(int index, View convertView, ViewGroup parent)
            {
                return super.getDropDownView(index, convertView, parent);
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent)
            {
                View v = super.getView(position, convertView, parent);

                ((TextView) v).setTextColor(getResources().getColor(R.color.gold2us));

                return v;
            }
        };
        // Both prefix spinners share one adapter of country names; the chosen position also picks
        // the prefix from indicativos.
        spinnerIndicativo.setAdapter(adapterPaises);

        // Indicativos de apoio
        spinnerIndicativoApoio.setAdapter(adapterPaises);

        spinnerIndicativo.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
            {
                // Shows the prefix at the selected country's position next to the phone field.
                textIndicativo.setText(indicativos[position]);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent)
            {
            }
        });

        spinnerIndicativoApoio.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
            {
                textIndicativoApoio.setText(indicativos[position]);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent)
            {
            }
        });

        // Definição de carregamento a partir do ecrã Cadastro ou do perfil do parceiro
        Bundle arguments = getArguments();
        // The NovoParceiro argument switches the screen between registering a new partner (true)
        // and editing the saved one (false, also used when no arguments are given).
        if (arguments != null)
        {
            novoParceiro = arguments.getBoolean("NovoParceiro", false);
        }

        // Definição das imagens
        if (novoParceiro)
            imageFotoFundo.setOnClickListener(view -> {
                // The background photo can only be tapped in the new-partner flow; in edit mode
                // the background view gets no click listener.
                selecionarFoto(FotoCarregamento.FotoFundo);
            });

        imageLogotipo.setOnClickListener(view -> {
            selecionarFoto(FotoCarregamento.Logotipo);
        });

        imageGaleria1.setOnClickListener(view -> {
            selecionarFoto(FotoCarregamento.Galeria1);
        });

        imageGaleria2.setOnClickListener(view -> {
            selecionarFoto(FotoCarregamento.Galeria2);
        });

        imageGaleria3.setOnClickListener(view -> {
            selecionarFoto(FotoCarregamento.Galeria3);
        });

        imageGaleria4.setOnClickListener(view -> {
            selecionarFoto(FotoCarregamento.Galeria4);
        });

        imageGaleria5.setOnClickListener(view -> {
            selecionarFoto(FotoCarregamento.Galeria5);
        });

        imageGaleria6.setOnClickListener(view -> {
            selecionarFoto(FotoCarregamento.Galeria6);
        });

        // Checking fills the description with the template for the checked type and clears its
        // error; unchecking empties the description. The counter text is refreshed after either
        // change.
        autoFill.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (autoFill.isChecked())
            {
                if (radioGroupTipo.getCheckedRadioButtonId() == R.id.rbRest)
                    editBiografia.setText(R.string.descricaoRestaurante);
                else
                    editBiografia.setText(R.string.descricaoDiscoteca);

                layoutBiografia.setErrorEnabled(false);

                textContadorBiografia.setTextColor(getResources().getColor(R.color.vermelho));
            }
            else
            {
                editBiografia.setText("");

                textContadorBiografia.setTextColor(getResources().getColor(R.color.branco));
            }

            textContadorBiografia.setText(getString(R.string.contador, String.valueOf(editBiografia.getText().toString().length()), "700"));
        });

        // Contacto de apoio
        switchApoio.setOnCheckedChangeListener((buttonView, isChecked) -> {
            // Switch on means the support contact is an e-mail and only the e-mail field shows;
            // off shows the phone field with its prefix spinner and label.
            if (switchApoio.isChecked())
            {
                layoutApoioEmail.setVisibility(View.VISIBLE);
                layoutApoioTelefone.setVisibility(View.GONE);
                spinnerIndicativoApoio.setVisibility(View.GONE);
                textIndicativoApoio.setVisibility(View.GONE);
            }
            else
            {
                layoutApoioEmail.setVisibility(View.GONE);
                layoutApoioTelefone.setVisibility(View.VISIBLE);
                spinnerIndicativoApoio.setVisibility(View.VISIBLE);
                textIndicativoApoio.setVisibility(View.VISIBLE);
            }
        });

        // The save button is enabled only while the terms box is checked.
        checkTerms.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (checkTerms.isChecked())
            {
                buttonGuardar.setBackgroundColor(getResources().getColor(R.color.black2us));
                buttonGuardar.setClickable(true);
                buttonGuardar.setEnabled(true);
            }
            else
            {
                buttonGuardar.setBackgroundColor(getResources().getColor(R.color.inativo));
                buttonGuardar.setClickable(false);
                buttonGuardar.setEnabled(false);
            }
        });

        buttonGuardar.setOnClickListener(view -> {
            // Validação dos dados
            submitForm();
        });

        // Lista de comodidades
        recyclerComodidades.setHasFixedSize(true);
        // The amenity grid's column count comes from AppHelper.getColumnCount with 180 as its
        // argument.
        recyclerComodidades.setLayoutManager(new GridLayoutManager(getActivity(), AppHelper.getColumnCount(getActivity(), 180)));

        // Edit mode needs an activity to show the dialog and run the request; otherwise the
        // default amenity list is shown and the form starts empty.
        if (getActivity() != null && !novoParceiro)
        {
            dialogoCarregamento.show(getActivity(), rootView, 0, "Carregando dados do parceiro");
            // An existing partner is treated as already having a logo and gallery images, so
            // submitForm does not demand new ones.
            temLogotipo = true;
            temGaleria = true;

            // Obter dados do parceiro por meio de WebService
            RequestPackage webReq = new RequestPackage();
            // The fetch sends the saved client id together with the employee id and token read
            // from preferences.
            webReq.setUrl("https://staff.portal.example/WebServiceFuncionario.asmx/ObterDadosCliente");
            webReq.setParam("Id_Cliente", String.valueOf(idClienteSalvo));
            webReq.setParam("Id_Funcionario", String.valueOf(funcionarioID));
            webReq.setParam("Token", token);

            // The reply is handled by callbackDados, which fills the form and closes the dialog.
            ConnectionTokenManager.getInstance().start(getActivity(), webReq, callbackDados, null, rootView, false);
        }
        else
        {
            // New partner: the amenity list comes from AppHelper, with nothing preselected from
            // the server.
            listaComodidades = AppHelper.getInstance().getAmenities();
            FeatureAdapter adapter = new FeatureAdapter(listaComodidades, getActivity());
            recyclerComodidades.setAdapter(adapter);
        }

        return rootView;
    }

    /**
     * Handles the crop result: the cropped file is compressed, and the compression callback shows
     * it in the tapped slot and either stores it for a later upload (new partner) or uploads it at
     * once (edit).
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // handle result of CropImageActivity
        if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE)
        {
            // The result is read before the code is checked because the error branch also uses it.
            CropImageView.CropResult result = CropImage.getActivityResult(data);
            if (resultCode == Activity.RESULT_OK)
            {
                Uri resultUri = result.getUri();

                // Otimização da imagem com Tiny Library
                Tiny.FileCompressOptions opt = new Tiny.FileCompressOptions();

                // Non-logo photos are compressed to 612 by 344; the logo keeps the compressor
                // defaults.
                if (!escolhendoLogotipo)
                {
                    opt.width = 612;
                    opt.height = 344;
                }

                FileCompressEngine tinyTask = Tiny.getInstance().source(resultUri).asFile();
                tinyTask.withOptions(opt);

                // Nothing happens when compression fails, so the slot keeps its previous image.
                tinyTask.compress((isSuccess, outPath, throwable) -> {
                    if (isSuccess)
                        switch (fotoAtual)
                        {
                            case FotoFundo:
                                if (novoParceiro) // Carregamento ecrã cadastro parceiro
                                {
                                    // Replacing a slot finds the old Uri by reference in
                                    // listaFotos and removes it, together with the suffix at the
                                    // same index, before the new file is appended. After picking
                                    // background then logo, replacing the background removes index
                                    // 0, and the logo moves to index 0 in both lists.
                                    if (fotoFundoUri != null) // Se já tinha selecionado anteriormente
                                    {
                                        int indexRemove = 0, indexCont = 0;
                                        for (Uri imagem : listaFotos)
                                        {
                                            if (imagem == fotoFundoUri)
                                                indexRemove = indexCont;
                                            indexCont++;
                                        }
                                        listaFotos.remove(indexRemove);
                                        if (idsFotosGaleria.size() > 0) // Se as ids já estiverem preenchidas
                                            idsFotosGaleria.remove(indexRemove); // remover id da imagem que será alterada
                                    }

                                    // The new file is appended at the end, so uploads follow the
                                    // order of picking, not slot order.
                                    fotoFundoUri = Uri.fromFile(new File(outPath));
                                    imageFotoFundo.setPadding(0, 0, 0, 0);
                                    imageFotoFundo.setImageURI(fotoFundoUri);

                                    listaFotos.add(fotoFundoUri);
                                    // Suffix _2 marks the background; UploadFotosTask uploads it
                                    // but does not register it in the gallery.
                                    idsFotosGaleria.add("_2");
                                }
                                else // Carregamento ecrã perfil do parceiro
                                {
                                    // Edit mode: the file is uploaded at once, named by the saved
                                    // client id plus _2, with Nova "0".
                                    fotoFundoUri = Uri.fromFile(new File(outPath));
                                    imageFotoFundo.setPadding(0, 0, 0, 0);
                                    imageFotoFundo.setImageURI(fotoFundoUri);
                                    // carregar foto no servidor
                                    new UploadImagemTask(idClienteSalvo + "_2", "0").execute(fotoFundoUri);
                                }
                                break;
                            case Logotipo:
                                if (novoParceiro) // Carregamento ecrã cadastro parceiro
                                {
                                    if (logoUri != null) // Se já tinha selecionado anteriormente
                                    {
                                        int indexRemove = 0, indexCont = 0;
                                        for (Uri imagem : listaFotos)
                                        {
                                            if (imagem == logoUri)
                                                indexRemove = indexCont;
                                            indexCont++;
                                        }
                                        listaFotos.remove(indexRemove);
                                        if (idsFotosGaleria.size() > 0)
                                            idsFotosGaleria.remove(indexRemove);
                                    }

                                    logoUri = Uri.fromFile(new File(outPath));
                                    // Picking a logo satisfies the logo check in submitForm.
                                    temLogotipo = true;
                                    imageLogotipo.setPadding(0, 0, 0, 0);
                                    imageLogotipo.setImageURI(logoUri);

                                    listaFotos.add(logoUri);
                                    idsFotosGaleria.add("_1");
                                }
                                else // Carregamento ecrã perfil do parceiro
                                {
                                    logoUri = Uri.fromFile(new File(outPath));
                                    imageLogotipo.setPadding(0, 0, 0, 0);
                                    imageLogotipo.setImageURI(logoUri);
                                    // The logo is uploaded at once with suffix _1 and Nova "0",
                                    // like the background.
                                    new UploadImagemTask(idClienteSalvo + "_1", "0").execute(logoUri);
                                }
                                break;
                            case Galeria1:
                                if (novoParceiro) // Carregamento ecrã cadastro parceiro
                                {
                                    if (galeria1Uri != null) // Se já tinha selecionado anteriormente
                                    {
                                        int indexRemove = 0, indexCont = 0;
                                        for (Uri imagem : listaFotos)
                                        {
                                            if (imagem == galeria1Uri)
                                                indexRemove = indexCont;
                                            indexCont++;
                                        }
                                        listaFotos.remove(indexRemove);
                                        if (idsFotosGaleria.size() > 0)
                                            idsFotosGaleria.remove(indexRemove);
                                    }

                                    galeria1Uri = Uri.fromFile(new File(outPath));
                                    // Any gallery slot sets temGaleria, so one gallery image is
                                    // enough to pass submitForm.
                                    temGaleria = true;
                                    imageGaleria1.setPadding(0, 0, 0, 0);
                                    imageGaleria1.setImageURI(galeria1Uri);

                                    listaFotos.add(galeria1Uri);
                                    idsFotosGaleria.add("_3");
                                }
                                else // Carregamento ecrã perfil do parceiro
                                {
                                    galeria1Uri = Uri.fromFile(new File(outPath));
                                    imageGaleria1.setPadding(0, 0, 0, 0);
                                    // The Nova flag is "1" when the slot has no image on the
                                    // server yet: gallery slot n counts as new when listaGaleria
                                    // has fewer than n entries. With two saved images, slot 1
                                    // sends "0" and slot 3 sends "1".
                                    imageGaleria1.setImageURI(galeria1Uri);
                                    // carregar foto no servidor
                                    new UploadImagemTask(idClienteSalvo + "_3", listaGaleria.size() > 0 ? "0" : "1").execute(galeria1Uri);
                                }
                                break;
                            case Galeria2:
                                if (novoParceiro) // Carregamento ecrã cadastro parceiro
                                {
                                    if (galeria2Uri != null) // Se já tinha selecionado anteriormente
                                    {
                                        int indexRemove = 0, indexCont = 0;
                                        for (Uri imagem : listaFotos)
                                        {
                                            if (imagem == galeria2Uri)
                                                indexRemove = indexCont;
                                            indexCont++;
                                        }
                                        listaFotos.remove(indexRemove);
                                        if (idsFotosGaleria.size() > 0)
                                            idsFotosGaleria.remove(indexRemove);
                                    }

                                    galeria2Uri = Uri.fromFile(new File(outPath));
                                    temGaleria = true;
                                    imageGaleria2.setPadding(0, 0, 0, 0);
                                    imageGaleria2.setImageURI(galeria2Uri);

                                    listaFotos.add(galeria2Uri);
                                    idsFotosGaleria.add("_4");
                                }
                                else // Carregamento ecrã perfil do parceiro
                                {
                                    galeria2Uri = Uri.fromFile(new File(outPath));
                                    imageGaleria2.setPadding(0, 0, 0, 0);
                                    imageGaleria2.setImageURI(galeria2Uri);
                                    // carregar foto no servidor
                                    new UploadImagemTask(idClienteSalvo + "_4", listaGaleria.size() > 1 ? "0" : "1").execute(galeria2Uri);
                                }
                                break;
                            case Galeria3:
                                if (novoParceiro) // Carregamento ecrã cadastro parceiro
                                {
                                    if (galeria3Uri != null) // Se já tinha selecionado anteriormente
                                    {
                                        int indexRemove = 0, indexCont = 0;
                                        for (Uri imagem : listaFotos)
                                        {
                                            if (imagem == galeria3Uri)
                                                indexRemove = indexCont;
                                            indexCont++;
                                        }
                                        listaFotos.remove(indexRemove);
                                        if (idsFotosGaleria.size() > 0)
                                            idsFotosGaleria.remove(indexRemove);
                                    }

                                    galeria3Uri = Uri.fromFile(new File(outPath));
                                    temGaleria = true;
                                    imageGaleria3.setPadding(0, 0, 0, 0);
                                    imageGaleria3.setImageURI(galeria3Uri);

                                    listaFotos.add(galeria3Uri);
                                    idsFotosGaleria.add("_5");
                                }
                                else // Carregamento ecrã perfil do parceiro
                                {
                                    galeria3Uri = Uri.fromFile(new File(outPath));
                                    imageGaleria3.setPadding(0, 0, 0, 0);
                                    imageGaleria3.setImageURI(galeria3Uri);
                                    // carregar foto no servidor
                                    new UploadImagemTask(idClienteSalvo + "_5", listaGaleria.size() > 2 ? "0" : "1").execute(galeria3Uri);
                                }
                                break;
                            case Galeria4:
                                if (novoParceiro) // Carregamento ecrã cadastro parceiro
                                {
                                    if (galeria4Uri != null) // Se já tinha selecionado anteriormente
                                    {
                                        int indexRemove = 0, indexCont = 0;
                                        for (Uri imagem : listaFotos)
                                        {
                                            if (imagem == galeria4Uri)
                                                indexRemove = indexCont;
                                            indexCont++;
                                        }
                                        listaFotos.remove(indexRemove);
                                        if (idsFotosGaleria.size() > 0)
                                            idsFotosGaleria.remove(indexRemove);
                                    }

                                    galeria4Uri = Uri.fromFile(new File(outPath));
                                    temGaleria = true;
                                    imageGaleria4.setPadding(0, 0, 0, 0);
                                    imageGaleria4.setImageURI(galeria4Uri);

                                    listaFotos.add(galeria4Uri);
                                    idsFotosGaleria.add("_6");
                                }
                                else // Carregamento ecrã perfil do parceiro
                                {
                                    galeria4Uri = Uri.fromFile(new File(outPath));
                                    imageGaleria4.setPadding(0, 0, 0, 0);
                                    imageGaleria4.setImageURI(galeria4Uri);
                                    // carregar foto no servidor
                                    new UploadImagemTask(idClienteSalvo + "_6", listaGaleria.size() > 3 ? "0" : "1").execute(galeria4Uri);
                                }
                                break;
                            case Galeria5:
                                if (novoParceiro) // Carregamento ecrã cadastro parceiro
                                {
                                    if (galeria5Uri != null) // Se já tinha selecionado anteriormente
                                    {
                                        int indexRemove = 0, indexCont = 0;
                                        for (Uri imagem : listaFotos)
                                        {
                                            if (imagem == galeria5Uri)
                                                indexRemove = indexCont;
                                            indexCont++;
                                        }
                                        listaFotos.remove(indexRemove);
                                        if (idsFotosGaleria.size() > 0)
                                            idsFotosGaleria.remove(indexRemove);
                                    }

                                    galeria5Uri = Uri.fromFile(new File(outPath));
                                    temGaleria = true;
                                    imageGaleria5.setPadding(0, 0, 0, 0);
                                    imageGaleria5.setImageURI(galeria5Uri);

                                    listaFotos.add(galeria5Uri);
                                    idsFotosGaleria.add("_7");
                                }
                                else // Carregamento ecrã perfil do parceiro
                                {
                                    galeria5Uri = Uri.fromFile(new File(outPath));
                                    imageGaleria5.setPadding(0, 0, 0, 0);
                                    imageGaleria5.setImageURI(galeria5Uri);
                                    // carregar foto no servidor
                                    new UploadImagemTask(idClienteSalvo + "_7", listaGaleria.size() > 4 ? "0" : "1").execute(galeria5Uri);
                                }
                                break;
                            case Galeria6:
                                if (novoParceiro) // Carregamento ecrã cadastro parceiro
                                {
                                    if (galeria6Uri != null) // Se já tinha selecionado anteriormente
                                    {
                                        int indexRemove = 0, indexCont = 0;
                                        for (Uri imagem : listaFotos)
                                        {
                                            if (imagem == galeria6Uri)
                                                indexRemove = indexCont;
                                            indexCont++;
                                        }
                                        listaFotos.remove(indexRemove);
                                        if (idsFotosGaleria.size() > 0)
                                            idsFotosGaleria.remove(indexRemove);
                                    }

                                    galeria6Uri = Uri.fromFile(new File(outPath));
                                    temGaleria = true;
                                    imageGaleria6.setPadding(0, 0, 0, 0);
                                    imageGaleria6.setImageURI(galeria6Uri);

                                    listaFotos.add(galeria6Uri);
                                    idsFotosGaleria.add("_8");
                                }
                                else // Carregamento ecrã perfil do parceiro
                                {
                                    galeria6Uri = Uri.fromFile(new File(outPath));
                                    imageGaleria6.setPadding(0, 0, 0, 0);
                                    imageGaleria6.setImageURI(galeria6Uri);
                                    // carregar foto no servidor
                                    new UploadImagemTask(idClienteSalvo + "_8", listaGaleria.size() > 5 ? "0" : "1").execute(galeria6Uri);
                                }
                                break;
                        }
                });

            }
            else if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE)
            {
                // A crop error is only logged and no slot changes.
                Log.e("CROP_IMAGE", result.getError().toString());
            }
        }
    }

    /**
     * Starts the crop only when exactly two results come back and both are granted, whichever of
     * the two request codes was used; it opens the plain crop activity without the fixed aspect
     * ratio set in iniciarRecorteLogotipo.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (grantResults.length == 2 && grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED)
            CropImage.activity().start(getContext(), this);
    }

    /**
     * Records the slot, then in edit mode shows the current server image in a popup whose action
     * starts cropping; a slot with no server image, or any slot of a new partner, goes straight to
     * cropping. The logo always uses the logo crop starter.
     */
    private void selecionarFoto(FotoCarregamento foto)
    {
        // Stored before any popup or permission request so it is still set when onActivityResult
        // runs.
        fotoAtual = foto;
        boolean imagemNaoExiste = false;

        // dadosParceiro is non-null only after callbackDados, so until the fetch finishes the edit
        // screen crops directly like the new-partner screen.
        if (dadosParceiro != null) // Se está editando parceiro
        {
            // Both popup callback arguments are ignored; the action only chooses the logo crop or
            // the photo crop.
            ItemClickListener imageClickListener = (opcao, index) -> {
                if (foto == FotoCarregamento.Logotipo)
                    iniciarRecorteLogotipo();
                else
                    iniciarRecorteFoto();
            };

            // A new popup is made on every tap; the crop starters dismiss the latest one.
            popupImagePicker = new ImageZoomPopup();
            if (getActivity() != null)
                switch (foto)
                {
                    case FotoFundo:
                        popupImagePicker.show(rootView, getActivity(), imageClickListener, dadosParceiro.getFotoFundo(), dadosParceiro.getDataFotoFundo(), false);
                        break;
                    case Logotipo:
                        popupImagePicker.show(rootView, getActivity(), imageClickListener, dadosParceiro.getLogotipo(), dadosParceiro.getDataLogotipo(), false);
                        break;
                    // Gallery slot n has a server image only when listaGaleria holds at least n
                    // entries.
                    case Galeria1:
                        if (listaGaleria.size() > 0)
                            popupImagePicker.show(rootView, getActivity(), imageClickListener, listaGaleria.get(0).getUrl(), listaGaleria.get(0).getData(), false);
                        else
                            imagemNaoExiste = true;
                        break;
                    case Galeria2:
                        if (listaGaleria.size() > 1)
                            popupImagePicker.show(rootView, getActivity(), imageClickListener, listaGaleria.get(1).getUrl(), listaGaleria.get(1).getData(), false);
                        else
                            imagemNaoExiste = true;
                        break;
                    case Galeria3:
                        if (listaGaleria.size() > 2)
                            popupImagePicker.show(rootView, getActivity(), imageClickListener, listaGaleria.get(2).getUrl(), listaGaleria.get(2).getData(), false);
                        else
                            imagemNaoExiste = true;
                        break;
                    case Galeria4:
                        if (listaGaleria.size() > 3)
                            popupImagePicker.show(rootView, getActivity(), imageClickListener, listaGaleria.get(3).getUrl(), listaGaleria.get(3).getData(), false);
                        else
                            imagemNaoExiste = true;
                        break;
                    case Galeria5:
                        if (listaGaleria.size() > 4)
                            popupImagePicker.show(rootView, getActivity(), imageClickListener, listaGaleria.get(4).getUrl(), listaGaleria.get(4).getData(), false);
                        else
                            imagemNaoExiste = true;
                        break;
                    case Galeria6:
                        if (listaGaleria.size() > 5)
                            popupImagePicker.show(rootView, getActivity(), imageClickListener, listaGaleria.get(5).getUrl(), listaGaleria.get(5).getData(), false);
                        else
                            imagemNaoExiste = true;
                        break;
                }
        }

        // Reached for new partners, for edits before the data arrives, and for empty gallery
        // slots.
        if (imagemNaoExiste || dadosParceiro == null)
        { // Nenhuma imagem carregada até o momento
            if (foto == FotoCarregamento.Logotipo)
                iniciarRecorteLogotipo();
            else
                iniciarRecorteFoto();
        }
    }

    /**
     * Maps a district name to its concelho array resource; names must match the text of the
     * Distritos array exactly, accents included.
     */
    private int getConcelhosArrayId(String distrito)
    {
        switch (distrito)
        {
            case "Aveiro":
                return R.array.Aveiro;
            case "Açores":
                return R.array.Açores;
            case "Beja":
                return R.array.Beja;
            case "Braga":
                return R.array.Braga;
            case "Bragança":
                return R.array.Bragança;
            case "Castelo Branco":
                return R.array.Castelo_Branco;
            case "Coimbra":
                return R.array.Coimbra;
            case "Évora":
                return R.array.Évora;
            case "Faro":
                return R.array.Faro;
            case "Guarda":
                return R.array.Guarda;
            case "Leiria":
                return R.array.Leiria;
            case "Lisboa":
                return R.array.Lisboa;
            case "Madeira":
                return R.array.Madeira;
            case "Portalegre":
                return R.array.Portalegre;
            case "Porto":
                return R.array.Porto;
            case "Santarém":
                return R.array.Santarem;
            case "Setúbal":
                return R.array.Setúbal;
            case "Viana do Castelo":
                return R.array.Viana_do_Castelo;
            case "Vila Real":
                return R.array.Vila_Real;
            case "Viseu":
                return R.array.Viseu;
            default:
                // Any unknown name, such as the placeholder row, hides the concelho spinner and
                // still returns a valid array so callers can build an adapter.
                spinnerConcelho.setVisibility(View.INVISIBLE);
                return R.array.Aveiro;
        }
    }

    /**
     * Asks the parent to scroll the view into sight with focus, and sets the soft keyboard mode to
     * always visible so the user can type the correction.
     */
    private void focusInvalidField(View invalidView)
    {
        invalidView.getParent().requestChildFocus(invalidView, invalidView);
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
    }

    /**
     * Same scroll request without changing the keyboard mode, used for controls that are not text
     * inputs.
     */
    private void scrollToView(View invalidView)
    {
        invalidView.getParent().requestChildFocus(invalidView, invalidView);
    }

    /**
     * Checks the form in a fixed order and stops at the first problem, shown on the field or in a
     * toast. When all checks pass it maps the radio button to a type code and posts the partner;
     * the reply starts callbackParceiro.
     */
    private void submitForm()
    {
        // Obter valores
        int radioId = radioGroupTipo.getCheckedRadioButtonId();
        String nome = editNome.getText().toString();
        String biografia = editBiografia.getText().toString();
        String email = editEmail.getText().toString();
        String contato = editContacto.getText().toString();
        String contatoApoio = editContatoApoio.getText().toString();
        String emailApoio = editEmailApoio.getText().toString();
        String morada = editMorada.getText().toString();
        String concelho = spinnerConcelho.getSelectedItem().toString();
        String distrito = spinnerDistrito.getSelectedItem().toString();
        String latitude = editLatitude.getText().toString();
        String longitude = editLongitude.getText().toString();
        String lotacao = editLotacaoNormal.getText().toString();
        String valorMedio = editValorMedio.getText().toString();

        // Prefixes are taken by spinner position from indicativos, the array that lines up with
        // the country names.
        String indicativo = indicativos[spinnerIndicativo.getSelectedItemPosition()];
        String indicativoApoio = indicativos[spinnerIndicativoApoio.getSelectedItemPosition()];
        boolean temComodidade = false;

        // At least one amenity must be selected; this also keeps the request queue from being
        // empty later.
        for (Comodidade comodidade : listaComodidades)
            if (comodidade.isSelecionada())
                temComodidade = true;

        // -1 means no type radio button is checked.
        if (radioId == -1)
        {
            Toast.makeText(getActivity(), R.string.temSelecionarTipo, Toast.LENGTH_LONG).show();
            scrollToView(textTipoParceiro);
            return;
        }

        // Average value and at least one cuisine type are required only for restaurants.
        if (radioId == R.id.rbRest && valorMedio.trim().isEmpty())
        {
            layoutValorMedio.setErrorEnabled(true);
            layoutValorMedio.setError(getString(R.string.preencherValorMedio));
            editValorMedio.setError(getString(R.string.preencherValorMedio));
            focusInvalidField(layoutValorMedio);
            return;
        }

        if (radioId == R.id.rbRest && tiposCozinhaSelecionados.size() == 0)
        {
            Toast.makeText(getActivity(), R.string.temSelecionarTipoCozinha, Toast.LENGTH_LONG).show();
            focusInvalidField(spinnerTipoCozinha);
            return;
        }

        if (lotacao.trim().isEmpty())
        {
            layoutLotacaoNormal.setErrorEnabled(true);
            layoutLotacaoNormal.setError(getString(R.string.temPreencherLotacaoNormal));
            editLotacaoNormal.setError(getString(R.string.temPreencherLotacaoNormal));
            focusInvalidField(layoutLotacaoNormal);
            return;
        }

        if (nome.length() == 0)
        {
            layoutNome.setErrorEnabled(true);
            layoutNome.setError(getString(R.string.nomeMalPreenchido));
            editNome.setError(getString(R.string.nomeMalPreenchido));
            focusInvalidField(layoutNome);
            return;
        }

        if (biografia.length() == 0)
        {
            layoutBiografia.setErrorEnabled(true);
            layoutBiografia.setError(getString(R.string.biografiaMalPreenchida));
            editBiografia.setError(getString(R.string.biografiaMalPreenchida));
            focusInvalidField(layoutBiografia);
            return;
        }

        // "País" is the text of the country spinner's placeholder row; every placeholder check
        // compares the displayed text.
        if (spinnerIndicativo.getSelectedItem().toString().equals("País"))
        {
            Toast.makeText(getActivity(), R.string.temSelecionarIndicativo, Toast.LENGTH_LONG).show();
            scrollToView(layoutContato);
            return;
        }

        if (contato.length() == 0)
        {
            layoutContato.setErrorEnabled(true);
            layoutContato.setError(getString(R.string.contatoMalPreenchido));
            editContacto.setError(getString(R.string.contatoMalPreenchido));
            focusInvalidField(layoutContato);
            return;
        }

        if (!Patterns.EMAIL_ADDRESS.matcher(email).matches())
        {
            layoutEmail.setErrorEnabled(true);
            layoutEmail.setError(getString(R.string.emailMalPreenchido));
            editEmail.setError(getString(R.string.emailMalPreenchido));
            focusInvalidField(layoutEmail);
            return;
        }

        // In edit mode both flags are already true; for a new partner they require at least a logo
        // and one gallery image to have been picked.
        if (!temLogotipo)
        {
            Toast.makeText(getActivity(), R.string.temCarregarImagem, Toast.LENGTH_LONG).show();
            scrollToView(imageLogotipo);
            return;
        }

        if (!temGaleria)
        {
            Toast.makeText(getActivity(), R.string.temCarregarImagem, Toast.LENGTH_LONG).show();
            scrollToView(imageGaleria1);
            return;
        }

        // The support contact fails only when the phone is unusable (empty or no country) and the
        // e-mail is also invalid, so either valid option passes whatever the switch shows, though
        // the value sent depends on the switch. The error appears on the field the switch
        // displays.
        if ((contatoApoio.length() == 0 || spinnerIndicativoApoio.getSelectedItem().toString().equals("País")) && !Patterns.EMAIL_ADDRESS.matcher(emailApoio).matches())
        {
            if (switchApoio.isChecked())
            {
                layoutApoioEmail.setErrorEnabled(true);
                layoutApoioEmail.setError(getString(R.string.emailMalPreenchido));
                editEmailApoio.setError(getString(R.string.emailMalPreenchido));
                focusInvalidField(layoutApoioEmail);
            }
            else
            {
                layoutApoioTelefone.setErrorEnabled(true);
                layoutApoioTelefone.setError(getString(R.string.contatoApoioMalPreenchida));
                editContatoApoio.setError(getString(R.string.contatoApoioMalPreenchida));
                focusInvalidField(layoutApoioTelefone);
            }

            return;
        }

        if (morada.length() == 0)
        {
            layoutMorada.setErrorEnabled(true);
            layoutMorada.setError(getString(R.string.moradaMalPreenchida));
            editMorada.setError(getString(R.string.moradaMalPreenchida));
            focusInvalidField(layoutMorada);

            return;
        }

        // "Distrito" and "Concelho" are the placeholder texts of the two location spinners.
        if (distrito.equals("Distrito"))
        {
            Toast.makeText(getActivity(), R.string.temSelecionarDistrito, Toast.LENGTH_LONG).show();
            scrollToView(spinnerDistrito);
            return;
        }

        if (concelho.equals("Concelho"))
        {
            Toast.makeText(getActivity(), R.string.temSelecionarConcelho, Toast.LENGTH_LONG).show();
            scrollToView(spinnerDistrito);
            return;
        }

        if (latitude.length() == 0)
        {
            layoutLatitude.setErrorEnabled(true);
            layoutLatitude.setError(getString(R.string.temObterCoordenadas));
            editLatitude.setError(getString(R.string.temObterCoordenadas));
            focusInvalidField(editLatitude);
            return;
        }

        if (longitude.length() == 0)
        {
            layoutLongitude.setErrorEnabled(true);
            layoutLongitude.setError(getString(R.string.temObterCoordenadas));
            editLongitude.setError(getString(R.string.temObterCoordenadas));
            focusInvalidField(editLongitude);
            return;
        }

        if (!temComodidade)
        {
            Toast.makeText(getActivity(), R.string.temSelecionarComodidade, Toast.LENGTH_LONG).show();
            return;
        }

        // "1" is kept for the disco button; the other buttons map to 2, 3 and 4, the codes
        // callbackDados reads back.
        tipoCliente = "1";
        switch (radioId)
        {
            case R.id.rbBar:
                tipoCliente = "2";
                break;
            case R.id.rbRest:
                tipoCliente = "3";
                break;
            case R.id.rbOutros:
                tipoCliente = "4";
                break;
        }

        if (getActivity() != null)
            dialogoCarregamento.show(getActivity(), rootView, 1, getString(R.string.carregandoDados));

        // Preparação para WebService
        RequestPackage webReq = new RequestPackage();
        webReq.setUrl("https://staff.portal.example/WebServiceFuncionario.asmx/InserirPossivelParceiro");

        // NovoParceiro tells the web method whether this is a new registration; Id_Cliente comes
        // from preferences in both modes.
        webReq.setParam("NovoParceiro", novoParceiro ? "1" : "0");
        webReq.setParam("TipoCliente", tipoCliente);
        webReq.setParam("Nome", nome);
        webReq.setParam("Descricao", biografia);
        // Contacts are sent as prefix, space, number, the form callbackDados splits at the first
        // space.
        webReq.setParam("Contato", indicativo + " " + contato);
        webReq.setParam("Email", email);
        // With the switch on the support contact is sent as the bare e-mail, otherwise as prefix,
        // space, number.
        webReq.setParam("ContatoApoio", switchApoio.isChecked() ? emailApoio : indicativoApoio + " " + contatoApoio);
        webReq.setParam("Morada", morada);
        webReq.setParam("Distrito", distrito);
        webReq.setParam("Concelho", concelho);
        webReq.setParam("Latitude", latitude);
        webReq.setParam("Longitude", longitude);
        webReq.setParam("Site", editSite.getText().toString());
        webReq.setParam("Facebook", editFacebook.getText().toString());
        webReq.setParam("Insta", editInstagram.getText().toString());
        webReq.setParam("Youtube", editYoutube.getText().toString());
        webReq.setParam("Twitter", editTwitter.getText().toString());
        webReq.setParam("GooglePlus", "");
        // Capacities come from the fields kept by the watchers, not from the text boxes read
        // above.
        webReq.setParam("LotacaoNormal", String.valueOf(lotacaoNormal));
        webReq.setParam("LotacaoVip", String.valueOf(lotacaoVip));
        webReq.setParam("Id_Cliente", String.valueOf(preferencias.getInt("Id_Cliente", 0)));
        // An empty average value is sent as "0".
        webReq.setParam("ValorMedio", valorMedio.length() == 0 ? "0" : valorMedio);

        // The reply goes to callbackParceiro, which stores the returned id and starts the request
        // queue.
        ConnectionTokenManager.getInstance().start(getActivity(), webReq, callbackParceiro, null, rootView, false);
    }

    /**
     * Sends the queued request at indexComodidade; callbackComodidade moves the cursor and calls
     * this again until the queue is exhausted.
     */
    private void enviarProximoPedido()
    {
        RequestPackage request = listaPedidos.get(indexComodidade);
        ConnectionTokenManager.getInstance().start(getActivity(), request, callbackComodidade, null, rootView, false);
    }

    /**
     * Each call starts a new task that uploads only the file at indexFoto; the callbacks move the
     * cursor and call this again.
     */
    private void uploadFotosGaleria()
    {
        new UploadFotosTask().execute(listaFotos);
    }

    /**
     * Closes any popup, then either asks for camera and storage permissions or opens the
     * free-ratio crop. The missing permission only changes the order of the request;
     * onRequestPermissionsResult starts the crop once both are granted.
     */
    private void iniciarRecorteFoto()
    {
        // Read in onActivityResult to choose the compression size.
        escolhendoLogotipo = false;
        if (popupImagePicker != null)
            popupImagePicker.dismiss();

        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED)
            requestPermissions(new String[]{Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE}, 123);
        else if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
            requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA}, 143);
        else
            CropImage.activity().start(getContext(), this);
    }

    /**
     * Same as iniciarRecorteFoto, but marks the pick as a logo and, when permissions are already
     * granted, locks the crop to a fixed aspect ratio.
     */
    private void iniciarRecorteLogotipo()
    {
        escolhendoLogotipo = true;
        if (popupImagePicker != null)
            popupImagePicker.dismiss();

        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED)
            requestPermissions(new String[]{Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE}, 123);
        else if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
            requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA}, 143);
        else
            CropImage.activity().setFixAspectRatio(true).start(getContext(), this);
    }

    /**
     * Attaches text watchers: most clear their field's error as soon as the text changes, the name
     * and description watchers update character counters, and the capacity watchers keep the total
     * and the values submitForm sends.
     */
    private void adicionarValidacoes()
    {
        // Listeners de validação
        editEmail.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
                String email = editEmail.getText().toString();
                // The pattern is checked only once the text has both "@" and ".", so no error
                // shows while the address is still being typed.
                if (email.contains("@") && email.contains("."))
                {
                    if (!Patterns.EMAIL_ADDRESS.matcher(editEmail.getText().toString()).matches())
                    {
                        layoutEmail.setErrorEnabled(true);
                        layoutEmail.setError(getString(R.string.emailMalPreenchido));
                        editEmail.setError(getString(R.string.emailMalPreenchido));
                    }
                    else
                        layoutEmail.setErrorEnabled(false);
                }
            }

            @Override
            public void afterTextChanged(Editable s)
            {

            }
        });

        editLatitude.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
                layoutLatitude.setErrorEnabled(false);
            }

            @Override
            public void afterTextChanged(Editable s)
            {

            }
        });

        editLongitude.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
                layoutLongitude.setErrorEnabled(false);
            }

            @Override
            public void afterTextChanged(Editable s)
            {

            }
        });

        editNome.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
                int numChars = editNome.getText().toString().length();

                // The counter turns red above 41 characters and always shows the count out of 52;
                // at 45 characters it shows 45 of 52 in red.
                if (numChars > 41)
                    textContadorNome.setTextColor(getResources().getColor(R.color.vermelho));
                else
                    textContadorNome.setTextColor(getResources().getColor(R.color.branco));

                textContadorNome.setText(getString(R.string.contador, String.valueOf(numChars), "52"));

                layoutNome.setErrorEnabled(false);
            }

            @Override
            public void afterTextChanged(Editable s)
            {

            }
        });

        editBiografia.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
                int numChars = editBiografia.getText().toString().length();

                // The description counter turns red above 600 characters and counts out of 700.
                if (numChars > 600)
                    textContadorBiografia.setTextColor(getResources().getColor(R.color.vermelho));
                else
                    textContadorBiografia.setTextColor(getResources().getColor(R.color.branco));

                textContadorBiografia.setText(getString(R.string.contador, String.valueOf(numChars), "700"));

                layoutBiografia.setErrorEnabled(false);
            }

            @Override
            public void afterTextChanged(Editable s)
            {

            }
        });

        editContacto.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
                layoutContato.setErrorEnabled(false);
            }

            @Override
            public void afterTextChanged(Editable s)
            {

            }
        });

        editEmail.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
                layoutEmail.setErrorEnabled(false);
            }

            @Override
            public void afterTextChanged(Editable s)
            {

            }
        });

        editEmailApoio.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
                layoutApoioEmail.setErrorEnabled(false);
            }

            @Override
            public void afterTextChanged(Editable s)
            {

            }
        });

        editContatoApoio.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
                layoutApoioTelefone.setErrorEnabled(false);
            }

            @Override
            public void afterTextChanged(Editable s)
            {

            }
        });

        editMorada.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
                layoutMorada.setErrorEnabled(false);
            }

            @Override
            public void afterTextChanged(Editable s)
            {

            }
        });

        editLotacaoNormal.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
                layoutLotacaoNormal.setErrorEnabled(false);
                // Both capacity watchers read both boxes, so editing either keeps lotacaoNormal,
                // lotacaoVip and the total in step, with an empty box counting as 0. Entering 120
                // and 30 shows 150; clearing the VIP box then shows 120.
                lotacaoNormal = editLotacaoNormal.getText().toString().trim().isEmpty() ? 0 : Integer.parseInt(editLotacaoNormal.getText().toString());
                lotacaoVip = editLotacaoVip.getText().toString().trim().isEmpty() ? 0 : Integer.parseInt(editLotacaoVip.getText().toString());

                // Atualizar label da lotação total do estabelecimento
                textLotacaoTotal.setText(String.valueOf(lotacaoNormal + lotacaoVip));
            }

            @Override
            public void afterTextChanged(Editable s)
            {

            }
        });

        editLotacaoVip.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
                lotacaoNormal = editLotacaoNormal.getText().toString().trim().isEmpty() ? 0 : Integer.parseInt(editLotacaoNormal.getText().toString());
                lotacaoVip = editLotacaoVip.getText().toString().trim().isEmpty() ? 0 : Integer.parseInt(editLotacaoVip.getText().toString());

                // Atualizar label da lotação total do estabelecimento
                textLotacaoTotal.setText(String.valueOf(lotacaoNormal + lotacaoVip));
            }

            @Override
            public void afterTextChanged(Editable s)
            {

            }
        });

        editValorMedio.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
                layoutValorMedio.setErrorEnabled(false);
            }

            @Override
            public void afterTextChanged(Editable s)
            {

            }
        });
    }

    // Classes assincronas
    @SuppressLint("StaticFieldLeak")
    private class UploadImagemTask extends AsyncTask<Uri, Void, Response>
    {
        /**
         * idGaleria is the whole upload file name, client id plus suffix, and is also sent as
         * Id_Galeria afterwards; novaFlag is sent as Nova.
         */
        private String idGaleria, novaFlag;

        UploadImagemTask(String idGaleria, String novaFlag)
        {
            this.idGaleria = idGaleria;
            this.novaFlag = novaFlag;
        }

        /**
         * Runs off the main thread: posts the file as a multipart form holding its MIME type and a
         * part named uploaded_file whose file name is idGaleria. Returns null when the path is
         * missing or any step throws.
         */
        @Override
        protected final Response doInBackground(Uri... params)
        {
            Response response = null;
            try
            {
                String path = params[0].getPath();

                if (path != null)
                {
                    File file = new File(path);
                    // The MIME type comes from AppHelper by file path and is used both for the
                    // file body and for the type form field.
                    String mimeType = AppHelper.getInstance().getMimeType(file.getPath());

                    OkHttpClient client = new OkHttpClient();
                    RequestBody body = RequestBody.create(MediaType.parse(mimeType), file);

                    MultipartBody requestBody = new MultipartBody.Builder()
                            .setType(MultipartBody.FORM)
                            .addFormDataPart("type", mimeType)
                            .addFormDataPart("uploaded_file", idGaleria, body)
                            .build();

                    Request.Builder request = new Request.Builder()
                            .url("http://portal.example/Imagens/Clientes/uploadImagem.php")
                            .post(requestBody);

                    // Ler resposta
                    response = client.newCall(request.build()).execute();
                }
            }
            catch (Exception ex)
            {
                Log.e("AsynkTaskError", AppHelper.getInstance().getStackTraceString(ex));
            }
            return response;
        }

        /**
         * On the main thread: a null or unsuccessful response shows an error toast; success asks
         * the web service to update the image dates, and callbackImagemAtualizada reports the
         * result.
         */
        @Override
        protected void onPostExecute(Response response)
        {
            try
            {
                super.onPostExecute(response);

                if (response == null)
                    Toast.makeText(getActivity(), R.string.erro, Toast.LENGTH_SHORT).show();
                else if (response.isSuccessful())
                {
                    // Atualizar datas da galeria
                    RequestPackage webReq = new RequestPackage();
                    webReq.setUrl("https://staff.portal.example/WebServiceFuncionario.asmx/AtualizarDatasImagens");

                    webReq.setParam("Id_Cliente", String.valueOf(idClienteSalvo));
                    webReq.setParam("Id_Galeria", idGaleria);
                    // Sends the flag computed from listaGaleria in onActivityResult, "1" for a
                    // slot that had no server image.
                    webReq.setParam("Nova", novaFlag);

                    ConnectionTokenManager.getInstance().start(getActivity(), webReq, callbackImagemAtualizada, null, rootView, false);
                }
                else
                    Toast.makeText(getActivity(), R.string.erro, Toast.LENGTH_SHORT).show();
            }
            catch (Exception ex)
            {
                Log.e("AsynkTaskError", AppHelper.getInstance().getStackTraceString(ex));
            }
        }
    }

    /**
     * Upload step of the new-partner photo chain: each instance uploads one file, the one at
     * indexFoto, named by idCliente plus its suffix.
     */
    @SuppressLint("StaticFieldLeak")
    private class UploadFotosTask extends AsyncTask<ArrayList<Uri>, Void, Response>
    {
        @SafeVarargs
        @Override
        protected final Response doInBackground(ArrayList<Uri>... params)
        {
            Response response = null;
            try
            {
                // params[0] is listaFotos; the position comes from the shared indexFoto, not from
                // a parameter.
                String path = params[0].get(indexFoto).getPath();
                File file = new File(path);
                String mimeType = AppHelper.getInstance().getMimeType(file.getPath());

                OkHttpClient client = new OkHttpClient();
                RequestBody body = RequestBody.create(MediaType.parse(mimeType), file);

                MultipartBody requestBody = new MultipartBody.Builder()
                        .setType(MultipartBody.FORM)
                        .addFormDataPart("type", mimeType)
                        .addFormDataPart("uploaded_file", idCliente + idsFotosGaleria.get(indexFoto), body)
                        .build();

                Request.Builder request = new Request.Builder()
                        .url("http://portal.example/Imagens/Clientes/uploadImagem.php")
                        .post(requestBody);

                // Ler resposta
                response = client.newCall(request.build()).execute();
            }
            catch (Exception ex)
            {
                Log.e("AsynkTaskError", AppHelper.getInstance().getStackTraceString(ex));
            }
            return response;
        }

        @Override
        protected void onPostExecute(Response response)
        {
            try
            {
                super.onPostExecute(response);

                // A failed upload closes the dialog and stops the chain, with indexFoto still on
                // the failed file.
                if (response == null)
                {
                    dialogoCarregamento.dismissWhenReady();
                    Toast.makeText(getActivity(), R.string.erro, Toast.LENGTH_SHORT).show();
                }
                else if (response.isSuccessful())
                {
                    // Logotipo e foto de fundo não são registados na galeria
                    if (idsFotosGaleria.get(indexFoto).equals("_2") || idsFotosGaleria.get(indexFoto).equals("_1"))
                    {
                        // Logo and background are uploaded but not registered in the gallery, so
                        // the cursor moves on here; gallery files move on in callbackGaleria after
                        // registration.
                        indexFoto++;
                        if (indexFoto < listaFotos.size())
                        {
                            dialogoCarregamento.setProgress((indexFoto + 2) * 10);
                            uploadFotosGaleria();
                        }
                        else
                        {
                            dialogoCarregamento.setProgress(100);
                            dialogoCarregamento.dismissWhenReady();
                            Intent flagIntent = new Intent();
                            flagIntent.putExtra("Id_Cliente", Integer.parseInt(idCliente));
                            flagIntent.putExtra("TipoCliente", Integer.parseInt(tipoCliente));
                            flagIntent.setAction("pt.tous.tousfuncionarios.MudarHorario");
                            LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(flagIntent);
                        }
                    }
                    else
                    {
                        Log.d("FotosCarregadas", idsFotosGaleria.get(indexFoto));
                        // Guardar id da imagem no WebService
                        RequestPackage webReq = new RequestPackage();
                        // Registers the uploaded gallery image under the new client id, with its
                        // suffix as Id_Foto.
                        webReq.setUrl("https://staff.portal.example/WebServiceFuncionario.asmx/InserirFotoGraleria");

                        webReq.setParam("Id_Cliente", idCliente);
                        webReq.setParam("Id_Foto", idsFotosGaleria.get(indexFoto));

                        // callbackGaleria advances indexFoto once the registration reply arrives.
                        ConnectionTokenManager.getInstance().start(getActivity(), webReq, callbackGaleria, null, rootView, false);
                    }
                }
                else
                {
                    // Treated like a missing response: the dialog closes and the chain stops.
                    dialogoCarregamento.dismissWhenReady();
                    Toast.makeText(getActivity(), R.string.erro, Toast.LENGTH_SHORT).show();
                }
            }
            catch (Exception ex)
            {
                Log.e("AsynkTaskError", AppHelper.getInstance().getStackTraceString(ex));
            }
        }
    }
}
