/*
 * Callback receiving a popup window together with the email and password entered for a new
 * employee.
 */
package app.listeners;

import android.widget.PopupWindow;

public interface OnEmployeeAddListener {
    void onEmployeeAdd(PopupWindow popupWindow, String email, String password);
}
