/*
 * Holds one static SparseArray from order id to date string, shared across the process;
 * BarFragment fills it, and nothing here clears it.
 */
package app.fragments;

import android.util.SparseArray;

import androidx.fragment.app.Fragment;

public class BarLabels extends Fragment {

    //------------------------------------------------------------variables-START----------------------------------------------------

    public static SparseArray<String> labels = new SparseArray<>();
    //------------------------------------------------------------variables-END----------------------------------------------------
}
