/*
 * Shows a centred popup that reads an email and a password, checks them, and passes them on to an
 * OnEmployeeAddListener. show inflates the layout and wires the add button before it creates the
 * PopupWindow. The click handler reads the popupWindow field only when it runs, and by then the
 * field holds the window made in the same call. Each call to show builds a new window and
 * overwrites the field.
 */
package pt.tous.tousfuncionarios.classes.popUpWindows;

import android.app.Activity;
import android.content.Context;
import android.util.Patterns;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.PopupWindow;

import java.util.ArrayList;

import app.listeners.OnEmployeeAddListener;
import app.models.Employee;

import pt.tous.tousfuncionarios.R;

/**
 * Asks for the email and password of another employee of the partner and hands them to the
 * listener, which signs that employee in to this device's staff list.
 */
public class AddEmployeePopup
{
    private PopupWindow popupWindow;

    public void show(View view, Activity activity, OnEmployeeAddListener listener, ArrayList<Employee> employees)
    {
        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // If the system returns no inflater, nothing is shown and popupWindow keeps its previous
        // value.
        if (inflater != null)
        {
            View popupView = inflater.inflate(R.layout.popup_adicionar_funcionario, (ViewGroup) view.getParent(), false);

            EditText etEmail = popupView.findViewById(R.id.etEmail);
            EditText etPassword = popupView.findViewById(R.id.etPassword);

            popupView.findViewById(R.id.btnAdicionarFuncionario).setOnClickListener(view2 ->
            {
                // The email is trimmed before the pattern check, but the password is taken as
                // typed, so a password made only of spaces passes the non-empty check.
                String email = etEmail.getText().toString().trim();
                String password = etPassword.getText().toString();

                if (!Patterns.EMAIL_ADDRESS.matcher(email).matches())
                {
                    etEmail.setError(activity.getString(R.string.emailMalPreenchido));
                    etEmail.requestFocus();
                }
                else if (password.isEmpty())
                {
                    etPassword.setError(activity.getString(R.string.passwordMalPreenchida));
                    etPassword.requestFocus();
                }
                else
                {
                    // The listener receives the window itself, and the window is dismissed right
                    // after the listener returns, whatever the listener did with the credentials.
                    listener.onEmployeeAdd(popupWindow, email, password);

                    popupWindow.dismiss();
                }
            });

            // Focusable so the text fields can take keyboard input; the window sizes itself to its
            // content.
            popupWindow = new PopupWindow(popupView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
            popupWindow.setAnimationStyle(android.R.style.Animation_Dialog);
            popupWindow.showAtLocation(view, Gravity.CENTER, 0, 0);
        }
    }
}
