/*
 * A menu entry that opens a single-choice dialog over parallel labels and values filled through
 * add; picking one stores it in value, informs the listener and closes the dialog.
 */
package com.solvelin.appsupport.components.menu;

import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.view.MenuItem;

import java.util.ArrayList;
import java.util.List;

/**
 * A choice of one value from a list of labelled values.
 */
public class AbstractSpinnerMenu<T> extends ButtonMenu {

    public interface OnItemSelectedListener<T> {
        void onItemSelected(int position, T value);
    }

    public T value;
    /**
     * labels and values line up by index; add keeps them the same length.
     */
    public final List<String> labels = new ArrayList<String>();
    public final List<T> values = new ArrayList<T>();
    OnItemSelectedListener<T> onItemSelectedListener;

    public AbstractSpinnerMenu(String title, int icon, T value) {
        super(title, icon, null, null);
        this.value = value;
    }

    public void add(String label, T value, int icon) {
        labels.add(label);
        values.add(value);
    }

    public void setOnItemSelectedListener(OnItemSelectedListener<T> listener) {
        onItemSelectedListener = listener;
    }

    @Override
    boolean onClick(MenuToolbar toolbar, MenuItem item) {
        new AlertDialog.Builder(toolbar.getDialogContext())
                .setTitle(title)
                .setSingleChoiceItems(labels.toArray(new String[0]), values.indexOf(value), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // value is updated before the listener runs, so the listener sees the same
                        // choice in both places.
                        value = values.get(which);
                        if (onItemSelectedListener != null)
                            onItemSelectedListener.onItemSelected(which, value);
                        dialog.dismiss();
                    }
                })
                .show();
        return true;
    }
}
