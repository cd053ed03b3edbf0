// Stand-in for pickerview's DefaultPickerDialog: a bottom dialog with 取消 / title / 确定 above the picker.
package org.jaaksi.pickerview.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.jaaksi.pickerview.picker.BasePicker;

public class DefaultPickerDialog extends Dialog {
    private final TextView titleView;

    public DefaultPickerDialog(Context context, View picker, Runnable onConfirm) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        int pad = (int) (12 * context.getResources().getDisplayMetrics().density);
        TextView cancel = new TextView(context);
        cancel.setText("取消");
        cancel.setPadding(pad, pad, pad, pad);
        cancel.setOnClickListener(v -> dismiss());
        titleView = new TextView(context);
        titleView.setGravity(Gravity.CENTER);
        TextView confirm = new TextView(context);
        confirm.setText("确定");
        confirm.setPadding(pad, pad, pad, pad);
        confirm.setOnClickListener(v -> {
            dismiss();
            onConfirm.run();
        });
        LinearLayout bar = new LinearLayout(context);
        bar.setGravity(Gravity.CENTER_VERTICAL);
        bar.addView(cancel);
        bar.addView(titleView, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        bar.addView(confirm);
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(BasePicker.sDefaultPickerBackgroundColor);
        root.addView(bar);
        root.addView(picker);
        setContentView(root);
        Window window = getWindow();
        if (window != null) {
            window.setGravity(Gravity.BOTTOM);
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    public TextView getTitleView() {
        return titleView;
    }
}
