/*
 * Shows a keypad popup that checks a numeric entry against correctCode, which the caller supplies;
 * it uses the same layout as the employee-code keypad. Each digit key appends to code and parses
 * the whole string as an int. The moment that value equals correctCode, the handler calls
 * itemClickListener.onItemClick with the popup view and the given position, then dismisses the
 * window. There is no confirm key and no length cap, so the test runs after every digit and the
 * caller hears only of a match.
 */
package pt.tous.tousfuncionarios.classes.popUpWindows;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import app.listeners.ItemClickListener;

import pt.tous.tousfuncionarios.R;

public class PopupCodigoVerificacao
{
    /**
     * Created at the end of show. The digit handlers dismiss it on a match, which can happen only
     * on a click, after it exists.
     */
    private PopupWindow popupWindow;
    /**
     * Holds the digits typed so far. It is kept on the instance and reset neither by show nor
     * after a match, so reusing the object starts from the old entry.
     */
    private String code = "";

    /**
     * position is only handed back through onItemClick. A negative correctCode can never match,
     * because a string of digits always parses to zero or more.
     */
    public void show(View view, Context context, ItemClickListener itemClickListener, int position, int correctCode)
    {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (inflater != null)
        {
            View popupView = inflater.inflate(R.layout.popup_codigo_funcionario, (ViewGroup) view.getParent(), false);

            TextView tvCode = popupView.findViewById(R.id.tvCodigo);

            View apagar = popupView.findViewById(R.id.ivApagar);

            apagar.setOnClickListener(view2 ->
            {
                // Deleting from empty leaves empty. No comparison runs here, so shortening an
                // entry to the right code does not accept it: with correctCode 12, typing 1, 2, 3
                // and then deleting leaves 12 unaccepted.
                code = code.length() == 0 ? "" : code.substring(0, code.length() - 1);
                tvCode.setText(code);
            });

            View btn1 = popupView.findViewById(R.id.btn1);

            btn1.setOnClickListener(view2 ->
            {
                // A digit is always appended before the test, so parseInt never sees an empty
                // string.
                code += "1";

                // Codes longer than nine digits would overflow int parsing
                if (code.length() < 10 && Integer.parseInt(code) == correctCode)
                {
                    // The listener runs before the popup closes and receives the popup view, not
                    // the key that was pressed.
                    itemClickListener.onItemClick(popupView, position);

                    popupWindow.dismiss();
                }

                tvCode.setText(code);
            });

            View btn2 = popupView.findViewById(R.id.btn2);

            btn2.setOnClickListener(view2 ->
            {
                code += "2";

                // Leading zeros vanish in the parse. For correctCode 12, typing 0, 0, 1, 2 matches
                // at 0012. For correctCode 1, the very first press of 1 matches. A code is
                // accepted as soon as its digits are typed, even if the user meant to type more.
                if (code.length() < 10 && Integer.parseInt(code) == correctCode)
                {
                    itemClickListener.onItemClick(popupView, position);

                    popupWindow.dismiss();
                }

                tvCode.setText(code);
            });

            View btn3 = popupView.findViewById(R.id.btn3);

            btn3.setOnClickListener(view2 ->
            {
                code += "3";

                if (code.length() < 10 && Integer.parseInt(code) == correctCode)
                {
                    itemClickListener.onItemClick(popupView, position);

                    popupWindow.dismiss();
                }

                tvCode.setText(code);
            });

            View btn4 = popupView.findViewById(R.id.btn4);

            btn4.setOnClickListener(view2 ->
            {
                code += "4";

                if (code.length() < 10 && Integer.parseInt(code) == correctCode)
                {
                    itemClickListener.onItemClick(popupView, position);

                    popupWindow.dismiss();
                }

                tvCode.setText(code);
            });

            View btn5 = popupView.findViewById(R.id.btn5);

            btn5.setOnClickListener(view2 ->
            {
                code += "5";

                if (code.length() < 10 && Integer.parseInt(code) == correctCode)
                {
                    itemClickListener.onItemClick(popupView, position);

                    popupWindow.dismiss();
                }

                tvCode.setText(code);
            });

            View btn6 = popupView.findViewById(R.id.btn6);

            btn6.setOnClickListener(view2 ->
            {
                code += "6";

                if (code.length() < 10 && Integer.parseInt(code) == correctCode)
                {
                    itemClickListener.onItemClick(popupView, position);

                    popupWindow.dismiss();
                }

                tvCode.setText(code);
            });

            View btn7 = popupView.findViewById(R.id.btn7);

            btn7.setOnClickListener(view2 ->
            {
                code += "7";

                // From ten digits on, the test is skipped but digits keep being appended and
                // shown. Only the delete key can bring the entry back into range.
                if (code.length() < 10 && Integer.parseInt(code) == correctCode)
                {
                    itemClickListener.onItemClick(popupView, position);

                    popupWindow.dismiss();
                }


                tvCode.setText(code);
            });

            View btn8 = popupView.findViewById(R.id.btn8);

            btn8.setOnClickListener(view2 ->
            {
                code += "8";

                if (code.length() < 10 && Integer.parseInt(code) == correctCode)
                {
                    itemClickListener.onItemClick(popupView, position);

                    popupWindow.dismiss();
                }


                tvCode.setText(code);
            });

            View btn9 = popupView.findViewById(R.id.btn9);

            btn9.setOnClickListener(view2 ->
            {
                code += "9";

                if (code.length() < 10 && Integer.parseInt(code) == correctCode)
                {
                    itemClickListener.onItemClick(popupView, position);

                    popupWindow.dismiss();
                }


                tvCode.setText(code);
            });

            View btn0 = popupView.findViewById(R.id.btn0);

            btn0.setOnClickListener(view2 ->
            {
                code += "0";

                if (code.length() < 10 && Integer.parseInt(code) == correctCode)
                {
                    itemClickListener.onItemClick(popupView, position);

                    popupWindow.dismiss();
                }


                tvCode.setText(code);
            });


            // The window is focusable, wraps its content and is centred over the window holding
            // view. It is created after the listeners, which only dismiss it on a later click.
            popupWindow = new PopupWindow(popupView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
            popupWindow.setAnimationStyle(android.R.style.Animation_InputMethod);
            popupWindow.showAtLocation(view, Gravity.CENTER, 0, 0);
        }
    }
}
