/*
 * Edits a string in a dialog: onClick builds an EditText preset to value, and each edit updates
 * value and calls the listener with finished false. The close Runnable passed to showDialog calls
 * the listener again with the latest text and finished true.
 */
package com.solvelin.appsupport.components.menu;

import android.content.Context;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.widget.EditText;

/**
 * A text typed in a field: each edit is reported, and the text once more as finished when the
 * dialog closes.
 */
public class TextMenu extends ButtonMenu {

    public interface OnChangedListener {
        void onChanged(String value, boolean finished);
    }

    public String value;
    /** The field's InputType; 0 for plain text. */
    public final int inputType;
    final OnChangedListener onChangedListener;

    public TextMenu(String title, int icon, Context context, String value, int inputType, OnChangedListener listener) {
        super(title, icon, null, null);
        this.value = value;
        this.inputType = inputType;
        this.onChangedListener = listener;
    }

    @Override
    boolean onClick(MenuToolbar toolbar, MenuItem item) {
        EditText field = new EditText(toolbar.getDialogContext());
        field.setInputType(inputType != 0 ? inputType : InputType.TYPE_CLASS_TEXT);
        // The text is set before the watcher is attached, so the starting value is not reported as
        // an edit.
        field.setText(value);
        field.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Storing into value lets the close callback and the next opening use the latest
                // text.
                value = s.toString();
                onChangedListener.onChanged(value, false);
            }
        });
        showDialog(toolbar, field, new Runnable() {
            @Override
            public void run() {
                // Reports the text last seen by the watcher, which is the starting value if
                // nothing was typed.
                onChangedListener.onChanged(value, true);
            }
        });
        return true;
    }
}
