/*
 * Shows a centred keypad popup that collects up to four digits into code, mirrors them in tvCode,
 * and lets a delete key remove the last digit. A completed entry of 2222 clears
 * MainActivity.blockingPopupActive and unlocks MainActivity.drawerLayout. If CloseTableFragment
 * has a pay button, it also restyles that button. When the fragment's cash option is checked and
 * its screen is active, it asks whether the invoice was issued on paper, and for paper it sends
 * AtualizarIdFatura for CloseTableFragment.cardId. Any other complete entry turns the digits red
 * and accepts no more digits until some are deleted. All of this state is reached through static
 * fields of other classes, and MainActivity.drawerLayout is used without a null check.
 */
package pt.tous.tousfuncionarios.classes.popUpWindows;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;

import app.listeners.ResponseCallback;
import app.orders.articles.CloseTableFragment;

import pt.tous.tousfuncionarios.R;
import pt.tous.tousfuncionarios.activity.MainActivity;
import pt.tous.tousfuncionarios.classes.utils.ConnectionTokenManager;
import pt.tous.tousfuncionarios.classes.utils.RequestPackage;

public class PopupCodigoFuncionario
{
    /**
     * Used by the handler of the 2 key, which dismisses it when the correct code is entered.
     */
    private PopupWindow popupWindow;
    /**
     * Holds the digits typed so far, never more than four. It lives on the instance and show does
     * not reset it, so showing the same object again starts from the earlier entry.
     */
    private String code = "";
    /**
     * Completion handler for the AtualizarIdFatura request. It ignores response and data, so the
     * result of that call changes nothing here.
     */
    private ResponseCallback callback = (response, data) ->
    {

    };

    public void show(View view, Context context)
    {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // If the inflater service is unavailable, nothing is shown and the method returns without
        // any message.
        if (inflater != null)
        {
            // The parent is passed only so the root's layout params resolve. The false flag leaves
            // the view unattached, because the PopupWindow hosts it.
            View popupView = inflater.inflate(R.layout.popup_codigo_funcionario, (ViewGroup) view.getParent(), false);

            TextView tvCode = popupView.findViewById(R.id.tvCodigo);

            View apagar = popupView.findViewById(R.id.ivApagar);

            apagar.setOnClickListener(view2 ->
            {
                // Deleting from an empty code keeps it empty. Otherwise the last character goes,
                // so 123 becomes 12.
                code = code.length() == 0 ? "" : code.substring(0, code.length() - 1);
                tvCode.setText(code);
            });

            View btn1 = popupView.findViewById(R.id.btn1);

            btn1.setOnClickListener(view2 ->
            {
                // Once four digits are held, further presses leave code unchanged, and only the
                // delete key can shorten it.
                if (code.length() != 4)
                    code += "1";

                // The only accepted code ends in 2, so a fourth digit from this key always
                // completes a wrong code and needs no comparison. It is simply shown in red:
                // typing 2, 2, 2, 1 gives a red 2221.
                if (code.length() == 4)
                    tvCode.setTextColor(context.getResources().getColor(R.color.vermelho));


                    // Runs on every press whatever the length. The if above governs only the
                    // colour.
                    tvCode.setText(code);
            });

            View btn2 = popupView.findViewById(R.id.btn2);

            btn2.setOnClickListener(view2 ->
            {
                if (code.length() != 4)
                    code += "2";

                // Checked on every press once four digits are held, including presses that added
                // nothing. So pressing 2 again on a wrong full entry just repaints it red.
                if (code.length() == 4)
                {
                    // Only this code closes the popup and unlocks the drawer
                    if (code.equals("2222"))
                    {
                        // Clearing this static flag and unlocking the drawer is what frees the
                        // rest of the app once the right code is typed.
                        MainActivity.blockingPopupActive = false;

                        MainActivity.drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
                        // The pay button is static fragment state and may be null. cashRadio and
                        // screenActive are read only inside this branch.
                        if (CloseTableFragment.payButton != null)
                        {
                            CloseTableFragment.payButton.setTextColor(context.getResources().getColor(R.color.verde));
                            CloseTableFragment.payButton.setText(R.string.voltar);
                            CloseTableFragment.payButton.setVisibility(View.VISIBLE);

                            // The invoice question is asked only for a cash payment while the
                            // close-table screen is active.
                            if (CloseTableFragment.cashRadio.isChecked() && CloseTableFragment.screenActive)
                            {
                                new AlertDialog.Builder(context)
                                        .setTitle(R.string.aviso)
                                        .setMessage("A fatura emitida foi em:")
                                        .setPositiveButton("Papel", (dialog, which) ->
                                        {
                                            // The paper choice reads the saved employee id and
                                            // token, which default to 0 and an empty token when
                                            // missing, and sends Id_Fatura -1 with the current
                                            // card id. The digital choice sends nothing.
                                            SharedPreferences preferences = context.getSharedPreferences("Dados", Context.MODE_PRIVATE);
                                            RequestPackage pack = new RequestPackage();
                                            pack.setUri("https://funcionario.example/WebServiceFuncionario.asmx/AtualizarIdFatura");
                                            pack.putParam("Id_Funcionario", String.valueOf(preferences.getInt("Id_Funcionario",0)));
                                            pack.putParam("Token", preferences.getString("Token",""));
                                            pack.putParam("Id_Fatura", "-1");
                                            pack.putParam("Id_Cartao", String.valueOf(CloseTableFragment.cardId));

                                            // Because the callback does nothing, nothing happens
                                            // when this request finishes. The dialog closes right
                                            // after the request starts.
                                            ConnectionTokenManager.getInstance().start(context, pack, callback, null, view, false);
                                            dialog.dismiss();
                                        })
                                        .setNegativeButton("Digital", (dialog, which) -> dialog.dismiss())
                                        .create().show();
                            }
                        }

                        // Runs right after the alert is shown. The alert is built from context
                        // rather than from this popup, so it stays open after the popup closes.
                        popupWindow.dismiss();
                    }
                    else
                        tvCode.setTextColor(context.getResources().getColor(R.color.vermelho));
                }

                tvCode.setText(code);
            });

            View btn3 = popupView.findViewById(R.id.btn3);

            btn3.setOnClickListener(view2 ->
            {
                if (code.length() != 4)
                    code += "3";

                if (code.length() == 4)
                    tvCode.setTextColor(context.getResources().getColor(R.color.vermelho));


                    tvCode.setText(code);
            });

            View btn4 = popupView.findViewById(R.id.btn4);

            btn4.setOnClickListener(view2 ->
            {
                if (code.length() != 4)
                    code += "4";

                if (code.length() == 4)
                    tvCode.setTextColor(context.getResources().getColor(R.color.vermelho));

                    tvCode.setText(code);
            });

            View btn5 = popupView.findViewById(R.id.btn5);

            btn5.setOnClickListener(view2 ->
            {
                if (code.length() != 4)
                    code += "5";

                if (code.length() == 4)
                    tvCode.setTextColor(context.getResources().getColor(R.color.vermelho));

                    tvCode.setText(code);
            });

            View btn6 = popupView.findViewById(R.id.btn6);

            btn6.setOnClickListener(view2 ->
            {
                if (code.length() != 4)
                    code += "6";

                if (code.length() == 4)
                    tvCode.setTextColor(context.getResources().getColor(R.color.vermelho));

                    tvCode.setText(code);
            });

            View btn7 = popupView.findViewById(R.id.btn7);

            btn7.setOnClickListener(view2 ->
            {
                if (code.length() != 4)
                    code += "7";

                if (code.length() == 4)
                    tvCode.setTextColor(context.getResources().getColor(R.color.vermelho));

                    tvCode.setText(code);
            });

            View btn8 = popupView.findViewById(R.id.btn8);

            btn8.setOnClickListener(view2 ->
            {
                if (code.length() != 4)
                    code += "8";

                if (code.length() == 4)
                    tvCode.setTextColor(context.getResources().getColor(R.color.vermelho));

                    tvCode.setText(code);
            });

            View btn9 = popupView.findViewById(R.id.btn9);

            btn9.setOnClickListener(view2 ->
            {
                if (code.length() != 4)
                    code += "9";

                if (code.length() == 4)
                    tvCode.setTextColor(context.getResources().getColor(R.color.vermelho));

                    tvCode.setText(code);
            });

            View btn0 = popupView.findViewById(R.id.btn0);

            btn0.setOnClickListener(view2 ->
            {
                if (code.length() != 4)
                    code += "0";

                if (code.length() == 4)
                    tvCode.setTextColor(context.getResources().getColor(R.color.vermelho));

                    tvCode.setText(code);
            });


            // The window is focusable, sized to its content and centred over the window holding
            // view. It is created after the listeners, which reach popupWindow only when clicked,
            // by which point it exists.
            popupWindow = new PopupWindow(popupView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
            popupWindow.setAnimationStyle(android.R.style.Animation_InputMethod);
            popupWindow.showAtLocation(view, Gravity.CENTER, 0, 0);
        }
    }
}
