/*
 * Shows a full-screen form for employee discounts on five categories, each an amount field paired
 * with a radio group that chooses percentage or euros. Confirming runs buildDiscounts, which
 * validates every category, turns each filled one into a Discount, and then turns each Discount
 * into an InserirDesconto request added to requests. The queue is sent one request at a time:
 * sendNextRequest starts the request at index, and onRequestDone advances index and either sends
 * the next one or, after the last, broadcasts the DetalhesMesa action locally, closes the popup
 * and restores the button. show must run first, because it sets context, popupView, progressBar
 * and confirmButton, which the other members use.
 */
package pt.tous.tousfuncionarios.classes.popUpWindows;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.Toast;

import androidx.fragment.app.FragmentManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.listeners.ResponseCallback;
import app.main.core.common.models.Discount;

import java.util.ArrayList;

import pt.tous.tousfuncionarios.R;
import pt.tous.tousfuncionarios.classes.utils.ConnectionTokenManager;
import pt.tous.tousfuncionarios.classes.utils.RequestPackage;

public class PopupDescontoFuncionario
{
    private PopupWindow popupWindow;
    /**
     * Position in requests of the request now in flight. Each build resets it to 0, and only
     * onRequestDone advances it.
     */
    private int index = 0;
    /**
     * Rebuilt on every confirm. It is kept as a field so the completion callback can walk through
     * it.
     */
    private ArrayList<RequestPackage> requests = new ArrayList<>();
    /**
     * Set by show and read by the sending methods, together with popupView, progressBar and
     * confirmButton.
     */
    private Context context;
    private View popupView;
    private ProgressBar progressBar;
    private Button confirmButton;
    // Sends the queued requests one after another, then notifies the table details screen
    private ResponseCallback onRequestDone = (response, data) ->
    {
        // Response and data are not inspected, so every completion moves the queue on. With three
        // requests, index becomes 1 and then 2, sending the next request each time, and at 3 the
        // chain ends.
        index++;

        if (index < requests.size())
            sendNextRequest();
        else
        {
            // Fires once, after the final request returns. The popup then closes and the progress
            // and button state set by buildDiscounts is undone.
            Intent intent = new Intent();
            intent.setAction("pt.tous.tousfuncionarios.DetalhesMesa");
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
            popupWindow.dismiss();
            progressBar.setVisibility(View.GONE);
            confirmButton.setEnabled(true);
            confirmButton.setClickable(true);
        }
    };

    private void sendNextRequest()
    {
        // An empty queue means no category was filled. It still broadcasts and closes, and it
        // leaves the progress bar and button alone, since they were never changed in that case.
        if (requests.size() != 0)
        {
            // Needs index to be below the size. buildDiscounts ensures this by resetting index to
            // 0, and onRequestDone by checking before each call.
            RequestPackage requestPackage = requests.get(index);
            // onRequestDone is the completion handler, so the next request starts only after this
            // one returns.
            ConnectionTokenManager.getInstance().start(context, requestPackage, onRequestDone, null, popupView, false);
        }
        else
        {
            Intent intent = new Intent();
            intent.setAction("pt.tous.tousfuncionarios.DetalhesMesa");
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
            popupWindow.dismiss();
        }
    }

    /**
     * barId, userId and cardId are copied into every request this popup sends.
     */
    public void show(View view, Context ctx, int barId, int userId, int cardId, FragmentManager supportFragmentManager)
    {
        // Stored for the completion callback, which needs it to broadcast after show has returned.
        this.context = ctx;
        LayoutInflater inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (inflater != null)
        {
            popupView = inflater.inflate(R.layout.popup_desconto_funcionario, (ViewGroup) view.getParent(), false);

            EditText etALaCarte = popupView.findViewById(R.id.etALaCarte);
            EditText etBebida = popupView.findViewById(R.id.etBebida);
            EditText etSobremesa = popupView.findViewById(R.id.etSobremesa);
            EditText etCafe = popupView.findViewById(R.id.etCafe);
            EditText etVinho = popupView.findViewById(R.id.etVinho);

            RadioGroup rgALaCarte = popupView.findViewById(R.id.rgALaCarte);
            RadioGroup rgBebida = popupView.findViewById(R.id.rgBebida);
            RadioGroup rgSobremesa = popupView.findViewById(R.id.rgSobremesa);
            RadioGroup rgCafe = popupView.findViewById(R.id.rgCafe);
            RadioGroup rgVinho = popupView.findViewById(R.id.rgVinho);

            progressBar = popupView.findViewById(R.id.progressBar);
            confirmButton = popupView.findViewById(R.id.btnTerminar);

            // Employee id, customer id and token are read once, when the popup is shown, and
            // captured for the confirm click. Missing ids become 0.
            SharedPreferences preferences = ctx.getSharedPreferences("Dados", Context.MODE_PRIVATE);
            int employeeId = preferences.getInt("Id_Funcionario", 0);
            int customerId = preferences.getInt("Id_Cliente", 0);
            String token = preferences.getString("Token", "=");

            // One list for the life of this popup, cleared at each confirm so a retry after an
            // error starts fresh.
            ArrayList<Discount> discounts = new ArrayList<>();
            confirmButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    buildDiscounts(discounts, etALaCarte, rgALaCarte, ctx, etBebida, rgBebida, etSobremesa, rgSobremesa, etCafe, rgCafe, etVinho, rgVinho, employeeId, token, customerId, userId, cardId, barId, view);
                }
            });

            // Fills the screen and is focusable. The confirm listener reaches popupWindow only
            // through the sending methods, by which time it exists.
            popupWindow = new PopupWindow(popupView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
            popupWindow.setAnimationStyle(android.R.style.Animation_InputMethod);
            popupWindow.showAtLocation(view, Gravity.FILL, 0, 0);
        }
    }

    // An empty field, or one whose text is no number (a lone separator, a comma), has no value
    private static boolean hasNoValue(EditText field)
    {
        try
        {
            // Double.parseDouble trims surrounding whitespace and also accepts forms such as 1e2,
            // NaN or a trailing d, so these count as values. The parsed number itself is thrown
            // away.
            Double.parseDouble(field.getText().toString());
            return false;
        }
        catch (NumberFormatException e)
        {
            return true;
        }
    }

    /**
     * Rebuilds discounts and requests from the current fields and resets index, so each confirm
     * starts a new queue. Every category is checked even after an error, so several toasts can
     * appear. Any error sets canSend to false, and then nothing is sent.
     */
    public void buildDiscounts(ArrayList<Discount> discounts, EditText etALaCarte, RadioGroup rgALaCarte, Context ctx, EditText etBebida, RadioGroup rgBebida, EditText etSobremesa, RadioGroup rgSobremesa, EditText etCafe, RadioGroup rgCafe, EditText etVinho, RadioGroup rgVinho, int employeeId, String token, int customerId, int userId, int cardId, int barId, View view)
    {
        discounts.clear();
        requests.clear();
        index = 0;
        boolean canSend = true;

        for (int i = 1; i <= 6; i++)
        {
            Discount discount;
            switch (i)
            {
                case 1:
                    // Each category follows the same rule. A value with no type chosen is an
                    // error. A chosen type with an empty or non-numeric value is an error. Both
                    // present builds a discount. Neither present skips the category without a
                    // message.
                    if (!etALaCarte.getText().toString().trim().isEmpty() && rgALaCarte.getCheckedRadioButtonId() == -1)
                    {
                        String error = ctx.getString(R.string.erroDescontoTipo, "À La Carte");
                        Toast.makeText(ctx, error, Toast.LENGTH_LONG).show();
                        canSend = false;
                    }
                    else if (hasNoValue(etALaCarte) && rgALaCarte.getCheckedRadioButtonId() != -1)
                    {
                        String error = ctx.getString(R.string.erroDescontoValor, "À La Carte");
                        Toast.makeText(ctx, error, Toast.LENGTH_LONG).show();
                        canSend = false;
                    }
                    else if (!etALaCarte.getText().toString().trim().isEmpty() && rgALaCarte.getCheckedRadioButtonId() != -1)
                    {
                        discount = new Discount();
                        // Each category carries its own fixed Tipo value, which is sent as it
                        // stands.
                        discount.setType(3);
                        discount.setValue(Double.parseDouble(etALaCarte.getText().toString()));
                        // The discount is a percentage when this group's percentage button is the
                        // checked one. Any other checked button means euros.
                        discount.setPercentage(rgALaCarte.getCheckedRadioButtonId() == R.id.rbPercentagem1);
                        // The raw text goes into the note unformatted. An entry of 10 with the
                        // percentage button gives Desconto de 10 % em À La Carte, and with the
                        // other button Desconto de 10 € em À La Carte.
                        discount.setObservations("Desconto de " + etALaCarte.getText().toString() + (rgALaCarte.getCheckedRadioButtonId() != R.id.rbPercentagem1 ? " €" : " %") + " em À La Carte");
                        discounts.add(discount);
                    }
                    break;
                case 2:
                    if (!etBebida.getText().toString().trim().isEmpty() && rgBebida.getCheckedRadioButtonId() == -1)
                    {
                        String error = ctx.getString(R.string.erroDescontoTipo, "Bebidas");
                        Toast.makeText(ctx, error, Toast.LENGTH_LONG).show();
                        canSend = false;
                    }
                    else if (hasNoValue(etBebida) && rgBebida.getCheckedRadioButtonId() != -1)
                    {
                        String error = ctx.getString(R.string.erroDescontoValor, "Bebidas");
                        Toast.makeText(ctx, error, Toast.LENGTH_LONG).show();
                        canSend = false;
                    }
                    else if (!etBebida.getText().toString().trim().isEmpty() && rgBebida.getCheckedRadioButtonId() != -1)
                    {
                        discount = new Discount();
                        discount.setType(4);
                        discount.setValue(Double.parseDouble(etBebida.getText().toString()));
                        // Same rules as À La Carte, with this group's own percentage button. So 10
                        // with rbPercentagem2 gives value 10.0, percentage true and Tipo 4.
                        discount.setPercentage(rgBebida.getCheckedRadioButtonId() == R.id.rbPercentagem2);
                        discount.setObservations("Desconto de " + etBebida.getText().toString() + (rgBebida.getCheckedRadioButtonId() != R.id.rbPercentagem2 ? " €" : " %") + " em Bebidas");
                        discounts.add(discount);
                    }

                    break;
                case 3:
                    if (!etSobremesa.getText().toString().trim().isEmpty() && rgSobremesa.getCheckedRadioButtonId() == -1)
                    {
                        String error = ctx.getString(R.string.erroDescontoTipo, "Sobremesa");
                        Toast.makeText(ctx, error, Toast.LENGTH_LONG).show();
                        canSend = false;
                    }
                    else if (hasNoValue(etSobremesa) && rgSobremesa.getCheckedRadioButtonId() != -1)
                    {
                        String error = ctx.getString(R.string.erroDescontoValor, "Sobremesa");
                        Toast.makeText(ctx, error, Toast.LENGTH_LONG).show();
                        canSend = false;
                    }
                    else if (!etSobremesa.getText().toString().trim().isEmpty() && rgSobremesa.getCheckedRadioButtonId() != -1)
                    {
                        discount = new Discount();
                        discount.setType(5);
                        discount.setValue(Double.parseDouble(etSobremesa.getText().toString()));
                        discount.setPercentage(rgSobremesa.getCheckedRadioButtonId() == R.id.rbPercentagem3);
                        discount.setObservations("Desconto de " + etSobremesa.getText().toString() + (rgSobremesa.getCheckedRadioButtonId() != R.id.rbPercentagem3 ? " €" : " %") + " em Sobremesa");
                        discounts.add(discount);
                    }

                    break;

                case 4:
                    if (!etCafe.getText().toString().trim().isEmpty() && rgCafe.getCheckedRadioButtonId() == -1)
                    {
                        String error = ctx.getString(R.string.erroDescontoTipo, "Café");
                        Toast.makeText(ctx, error, Toast.LENGTH_LONG).show();
                        canSend = false;
                    }
                    else if (hasNoValue(etCafe) && rgCafe.getCheckedRadioButtonId() != -1)
                    {
                        String error = ctx.getString(R.string.erroDescontoValor, "Café");
                        Toast.makeText(ctx, error, Toast.LENGTH_LONG).show();
                        canSend = false;
                    }
                    else if (!etCafe.getText().toString().trim().isEmpty() && rgCafe.getCheckedRadioButtonId() != -1)
                    {
                        discount = new Discount();
                        discount.setType(6);
                        discount.setValue(Double.parseDouble(etCafe.getText().toString()));
                        discount.setPercentage(rgCafe.getCheckedRadioButtonId() == R.id.rbPercentagem4);
                        discount.setObservations("Desconto de " + etCafe.getText().toString() + (rgCafe.getCheckedRadioButtonId() != R.id.rbPercentagem4 ? " €" : " %") + " em Café");
                        discounts.add(discount);
                    }

                    break;

                case 5:
                    if (!etVinho.getText().toString().trim().isEmpty() && rgVinho.getCheckedRadioButtonId() == -1)
                    {
                        String error = ctx.getString(R.string.erroDescontoTipo, "Carta de vinhos");
                        Toast.makeText(ctx, error, Toast.LENGTH_LONG).show();
                        canSend = false;
                    }
                    else if (hasNoValue(etVinho) && rgVinho.getCheckedRadioButtonId() != -1)
                    {
                        String error = ctx.getString(R.string.erroDescontoValor, "Carta de vinhos");
                        Toast.makeText(ctx, error, Toast.LENGTH_LONG).show();
                        canSend = false;
                    }
                    else if (!etVinho.getText().toString().trim().isEmpty() && rgVinho.getCheckedRadioButtonId() != -1)
                    {
                        discount = new Discount();
                        // Wine uses rbPercentagemVinho as its percentage button and sends its own
                        // Tipo.
                        discount.setType(8);
                        discount.setValue(Double.parseDouble(etVinho.getText().toString()));
                        discount.setPercentage(rgVinho.getCheckedRadioButtonId() == R.id.rbPercentagemVinho);
                        discount.setObservations("Desconto de " + etVinho.getText().toString() + (rgVinho.getCheckedRadioButtonId() != R.id.rbPercentagemVinho ? " €" : " %") + " em Carta de vinhos");
                        discounts.add(discount);
                    }

                    break;
            }
        }

        // Reached only if no category had an error. An empty list still goes on to
        // sendNextRequest, which closes the popup at once.
        if (canSend)
        {
            for (Discount d : discounts)
            {
                // The progress bar shows and the button is disabled only when there is at least
                // one discount, which blocks a second confirm while the queue runs. onRequestDone
                // undoes this after the last request.
                progressBar.setVisibility(View.VISIBLE);
                confirmButton.setEnabled(false);
                confirmButton.setClickable(false);

                RequestPackage pack = new RequestPackage();
                pack.setUri("https://funcionario.example/WebServiceFuncionario.asmx/InserirDesconto");
                pack.putParam("Id_Funcionario", String.valueOf(employeeId));
                pack.putParam("Token", token);
                pack.putParam("Id_Cliente", String.valueOf(customerId));
                // String.valueOf on the double sends an entry of 10 as 10.0. Percentagem is sent
                // as 1 or 0, and Tipo as the category's fixed number.
                pack.putParam("Valor", String.valueOf(d.getValue()));
                pack.putParam("Id_Utilizador", String.valueOf(userId));
                pack.putParam("Id_Cartao", String.valueOf(cardId));
                pack.putParam("Id_Bar", String.valueOf(barId));
                pack.putParam("Observacoes", d.getObservations());
                pack.putParam("Percentagem", d.isPercentage() ? "1" : "0");
                pack.putParam("Tipo", String.valueOf(d.getType()));

                requests.add(pack);
            }
            // Starts the chain at index 0. Every later request is started by onRequestDone.
            sendNextRequest();
        }
    }
}
