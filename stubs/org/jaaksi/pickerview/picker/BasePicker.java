// Stand-in for pickerview's BasePicker: holds the picker's columns and shows them in a DefaultPickerDialog.
package org.jaaksi.pickerview.picker;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.widget.LinearLayout;

import org.jaaksi.pickerview.dialog.DefaultPickerDialog;

public abstract class BasePicker {
    public static int sDefaultPickerBackgroundColor = Color.WHITE;

    protected final Context context;
    protected final LinearLayout pickerContainer;
    private DefaultPickerDialog dialog;

    protected BasePicker(Context context) {
        this.context = context;
        pickerContainer = new LinearLayout(context);
    }

    public Dialog dialog() {
        if (dialog == null) {
            dialog = new DefaultPickerDialog(context, pickerContainer, this::onConfirm);
        }
        return dialog;
    }

    public void show() {
        dialog().show();
    }

    /** Called when the user confirms the choice. */
    protected abstract void onConfirm();
}
