/*
 * Fragment that loads a client's employee list from a web service, lets the user edit each
 * employee's permission flags through FuncionarioAdapter, and saves them one request at a time.
 * clientId, employeeId and token are read from preferences in onCreateView and go with every
 * request, so they must be set before any call. Saving is a chain: updatePermissions posts the
 * employee at currentIndex, and permissionsUpdateCallback advances the index and posts again until
 * the last one, then leaves the screen. The add-staff popup either starts a crop flow, which runs
 * the camera and storage permission checks and sends the compressed result back to the popup, or
 * reloads the list.
 */
package pt.tous.tousfuncionarios.fragments.admin;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.theartofdev.edmodo.cropper.CropImage;
import com.zxy.tiny.Tiny;
import com.zxy.tiny.core.FileCompressEngine;

import app.adapters.FuncionarioAdapter;
import app.listeners.ItemClickListener;
import app.listeners.ResponseCallback;
import app.models.Employee;
import app.xml.parser.EmployeeListParser;

import java.io.File;
import java.util.ArrayList;

import pt.tous.tousfuncionarios.R;
import pt.tous.tousfuncionarios.activity.MainActivity;
import pt.tous.tousfuncionarios.classes.popUpWindows.AddStaffPopup;
import pt.tous.tousfuncionarios.classes.popUpWindows.ProgressPopup;
import pt.tous.tousfuncionarios.classes.utils.ConnectionTokenManager;
import pt.tous.tousfuncionarios.classes.utils.RequestPackage;

/**
 * Class handles:
 * - Listing the client's employees
 * - Saving the permissions of every listed employee
 */
public class EmployeesManagementFragment extends Fragment {

    private View rootView;
    private RecyclerView employeesRecycler;
    private ArrayList<Employee> employees;

    /**
     * Index into FuncionarioAdapter.funcionarios of the employee being saved; the save button
     * resets it to 0 and only permissionsUpdateCallback advances it.
     */
    private int currentIndex = 0;                   // current index on the array
    /**
     * One popup instance serves the first load, reloads and save progress, so each show is paired
     * with a dismissWhenReady in a callback.
     */
    private ProgressPopup loadingPopup = new ProgressPopup();
    /**
     * Created anew on each add-staff click; onActivityResult writes the compressed photo into it,
     * so it must exist before a crop result arrives.
     */
    private AddStaffPopup photoOptionsPopup;

    private int clientId, employeeId;
    private String token;

    // Callback sending the next employee's permissions, or closing once all were sent
    private ResponseCallback permissionsUpdateCallback = (responseString, bundle) -> {
        // Each request starts only after the previous response. Example with 3 employees:
        // responses at index 0 and 1 advance to 1 and 2; at index 2 the test 2 < 2 fails and the
        // chain ends.
        if(currentIndex < FuncionarioAdapter.funcionarios.size()-1){
            currentIndex++;
            loadingPopup.setProgress(currentIndex);
            updatePermissions();
        }else{
            loadingPopup.dismissWhenReady();
            // Leaves this fragment once the last employee's permissions were answered.
            getActivity().onBackPressed();
        }
    };

    // Callback handling employees obtained
    private ResponseCallback employeesLoadedCallback = (responseString, bundle) -> {
        // Parse the response into employees
        employees = new EmployeeListParser().parseEmployees(responseString);

        // Create adapter for recyclerview
        employeesRecycler.setAdapter(new FuncionarioAdapter(getActivity(), employees, getActivity().getSupportFragmentManager()));
        // Dismissed only after the adapter is attached, so the list is ready when the popup
        // closes.
        loadingPopup.dismissWhenReady();
    };


    /**
     * Option 0 starts the photo picker; any other option reloads the list.
     */
    private ItemClickListener photoOptionCallback = (view, position) -> {
        if(position == 0){
            // Pick and crop an image
            // Check if permission to CAMERA/ STORAGE is granted
            if(ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED){
                // Both branches ask for the same pair with code 999; onRequestPermissionsResult
                // checks for two grants rather than the code.
                requestPermissions(new String[]{
                        Manifest.permission.CAMERA,
                        Manifest.permission.READ_EXTERNAL_STORAGE}, 999);
            }else if(ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED){
                requestPermissions(new String[]{
                        Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.CAMERA}, 999);
            }else{
                // Permission is granted, proceed
                CropImage.activity().start(getContext(), this);
            }
        }else{
            // Reload the employees list
            loadingPopup.show(getActivity(), view, 0, getActivity().getString(R.string.loading));
            // Create request package
            RequestPackage requestPackage = new RequestPackage();
            // Same request as the first load in onCreateView, answered by the same callback, which
            // replaces the adapter.
            requestPackage.setUri("https://staff-service.example/WebServiceFuncionario.asmx/ObterFuncionarios");
            requestPackage.putParam("Id_Cliente", String.valueOf(clientId));
            requestPackage.putParam("Id_Funcionario", String.valueOf(employeeId));
            requestPackage.putParam("Token", token);

            // Init connection to webservice to obtain employees
            ConnectionTokenManager.getInstance().start(getActivity(), requestPackage, employeesLoadedCallback, null, view, false);
        }
    };

    /**
     * Method sends the permissions of the employee at the current index
     *
     * Callback iterates over each employee and calls AtualizarPermissoesFuncionario
     * on each one of them
     */
    private void updatePermissions(){
        // Read from the adapter's static list, not the employees field, so the flags sent are the
        // ones edited in the list.
        Employee employee;

        // Get actual employee on the list based on adapter
        employee = FuncionarioAdapter.funcionarios.get(currentIndex);

        // Create package and set uri
        RequestPackage requestPackage = new RequestPackage();
        requestPackage.setUri("https://staff-service.example/WebServiceFuncionario.asmx/AtualizarPermissoesFuncionario");
        // User
        requestPackage.putParam("Id_Funcionario", String.valueOf(employeeId));
        requestPackage.putParam("Id_Cliente", String.valueOf(clientId));
        requestPackage.putParam("Token", token);
        // Permissions
        requestPackage.putParam("Administrador", (employee.isAdministrator() ? "1" : "0"));
        requestPackage.putParam("Bar", (employee.isBar() ? "1" : "0"));
        requestPackage.putParam("Porteiro", (employee.isDoorman() ? "1" : "0"));
        requestPackage.putParam("Caixa", (employee.isCashier() ? "1" : "0"));
        requestPackage.putParam("Projecoes", ((!employee.isProjections() ? "0" : "1")));
        // FuncionarioAtualizar names the employee being changed, while Id_Funcionario names the
        // logged-in user making the change.
        requestPackage.putParam("FuncionarioAtualizar", String.valueOf(employee.getId()));

        // Send request
        ConnectionTokenManager.getInstance().start(getActivity(), requestPackage, permissionsUpdateCallback, null, rootView, false);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Initiate rootView
        rootView = inflater.inflate(R.layout.fragment_gerir_funcionarios, container, false);

        // Add Fragment title
        MainActivity.toolbar.setTitle(R.string.gerirFuncionarios);

        // Obtain items from the view
        FloatingActionButton addStaffButton = rootView.findViewById(R.id.fabAdicionarFuncionario);
        Button saveButton = rootView.findViewById(R.id.btnGuardarDadosFuncionario);

        TextView barText = rootView.findViewById(R.id.tvBarGerirFuncionario),
                doormanText = rootView.findViewById(R.id.tvPorteiroGerirFuncionario);

        employeesRecycler = rootView.findViewById(R.id.rvGerirFuncionarios);
        employeesRecycler.setLayoutManager(new LinearLayoutManager(getActivity()));
        employeesRecycler.setHasFixedSize(true);

        // Obtain data stored in preferences
        SharedPreferences mPreferences = getActivity().getSharedPreferences(
                "Dados", Context.MODE_PRIVATE);
        // Missing values fall back to 0, or "=" for the token, and are still sent as-is.
        clientId = mPreferences.getInt("Id_Cliente", 0);
        employeeId = mPreferences.getInt("Id_Funcionario", 0);
        token = mPreferences.getString("Token", "=");

        // Labels are replaced only when TipoCliente is not 3; type 3 keeps the layout's own texts.
        if(mPreferences.getInt("TipoCliente", 0) != 3){
            barText.setText("Empregado de bar");
            doormanText.setText("Porteiro");
        }

        // Set button listeners
        saveButton.setOnClickListener(view -> {
            // No employee listed: nothing to save
            if (employees.isEmpty()) return;
            // Reset current index
            currentIndex = 0;

            // Show loading popup
            loadingPopup.show(getActivity(), rootView, 1, getActivity().getString(R.string.carregandoDados));
            // Set max to the last employee index
            loadingPopup.setMaxProgress(employees.size()-1);

            // setMaxProgress uses size-1 so that progress, which follows currentIndex, reaches the
            // maximum on the last employee.
            updatePermissions();
        });
        addStaffButton.setOnClickListener(view -> {
            // Create popup to add a staff member
            photoOptionsPopup = new AddStaffPopup();
            // The popup reports the chosen option through photoOptionCallback.
            photoOptionsPopup.show(rootView, getActivity(), photoOptionCallback, getActivity().getSupportFragmentManager());
        });

        // Shown before the request; employeesLoadedCallback dismisses it.
        loadingPopup.show(getActivity(), rootView, 0, getActivity().getString(R.string.loading));

        // Create new request package
        RequestPackage requestPackage = new RequestPackage();
        requestPackage.setUri("https://staff-service.example/WebServiceFuncionario.asmx/ObterFuncionarios");
        requestPackage.putParam("Id_Cliente", String.valueOf(clientId));
        requestPackage.putParam("Id_Funcionario", String.valueOf(employeeId));
        requestPackage.putParam("Token", token);

        // Init connection to webservice to obtain employees
        ConnectionTokenManager.getInstance().start(getActivity(), requestPackage, employeesLoadedCallback, null, rootView, false);

        return rootView;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only results from the cropper are handled; other request codes fall through to the
        // superclass call alone.
        if(requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE){
            CropImage.ActivityResult result = CropImage.getActivityResult(data);
            if(resultCode == Activity.RESULT_OK) {
                Uri resultUri = result.getUri();
                // Compression runs with default options.
                Tiny.FileCompressOptions options = new Tiny.FileCompressOptions();

                // Compress image
                FileCompressEngine tinyTask = Tiny.getInstance()
                        .source(resultUri)
                        .asFile();

                tinyTask.withOptions(options);
                // Compression reports back asynchronously; on failure the popup keeps its previous
                // image.
                tinyTask.compress((isSuccess, outfile, t) -> {
                    if(isSuccess){
                        photoOptionsPopup.setImageUri(Uri.fromFile(new File(outfile)));
                    }
                });


            } else if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) {
                // A crop error is only logged; the popup is left unchanged.
                Log.e("CROP_IMAGE", result.getError().toString());
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Only the two-permission requests from photoOptionCallback can yield two grants; if
        // either is denied, nothing starts and the user must choose the photo option again.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Start the image cropper once both permissions asked for are granted
        if (grantResults.length == 2 && grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED)
            CropImage.activity().start(getContext(), this);
    }
}
