// Stand-in for pickerview's OptionPicker: one wheel column per level; a column lists the options given to setData
// for it, or else the subs of the option chosen in the column before.
package org.jaaksi.pickerview.picker;

import android.content.Context;
import android.widget.LinearLayout;

import org.jaaksi.pickerview.dataset.OptionDataSet;
import org.jaaksi.pickerview.widget.PickerView;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class OptionPicker extends BasePicker {
    public interface OnOptionSelectListener {
        void onOptionSelect(OptionPicker picker, int[] selectedPosition, OptionDataSet[] selectedOptions);
    }

    private final OnOptionSelectListener listener;
    private final PickerView[] columns;
    private final int[] selected;
    private List<? extends OptionDataSet>[] data;

    @SuppressWarnings("unchecked")
    private OptionPicker(Context context, int hierarchy, OnOptionSelectListener listener) {
        super(context);
        this.listener = listener;
        columns = new PickerView[hierarchy];
        selected = new int[hierarchy];
        data = new List[0];
        for (int i = 0; i < hierarchy; i++) {
            final int column = i;
            columns[i] = new PickerView(context);
            columns[i].setOnValueChangedListener((view, oldValue, newValue) -> {
                selected[column] = newValue;
                for (int j = column + 1; j < selected.length; j++) selected[j] = 0;
                refresh(column + 1);
            });
            pickerContainer.addView(columns[i], new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
        }
    }

    @SafeVarargs
    public final void setData(List<? extends OptionDataSet>... options) {
        data = options;
        Arrays.fill(selected, 0);
        refresh(0);
    }

    /** Selects, column by column, the option with the given value; an unknown value keeps the current choice. */
    public void setSelectedWithValues(String... values) {
        for (int i = 0; i < columns.length && i < values.length; i++) {
            List<? extends OptionDataSet> items = options(i);
            for (int j = 0; j < items.size(); j++) {
                if (items.get(j).getValue().equals(values[i])) {
                    selected[i] = j;
                    break;
                }
            }
        }
        refresh(0);
    }

    private List<? extends OptionDataSet> options(int column) {
        if (column < data.length && data[column] != null) return data[column];
        if (column == 0) return Collections.emptyList();
        List<? extends OptionDataSet> parent = options(column - 1);
        if (selected[column - 1] >= parent.size()) return Collections.emptyList();
        List<? extends OptionDataSet> subs = parent.get(selected[column - 1]).getSubs();
        return subs == null ? Collections.emptyList() : subs;
    }

    private void refresh(int from) {
        for (int i = from; i < columns.length; i++) {
            List<? extends OptionDataSet> items = options(i);
            String[] labels = new String[Math.max(items.size(), 1)];
            labels[0] = "";
            for (int j = 0; j < items.size(); j++) labels[j] = String.valueOf(items.get(j).getCharSequence());
            if (selected[i] >= items.size()) selected[i] = 0;
            columns[i].setDisplayedValues(null);
            columns[i].setMinValue(0);
            columns[i].setMaxValue(labels.length - 1);
            columns[i].setDisplayedValues(labels);
            columns[i].setValue(selected[i]);
        }
    }

    @Override
    protected void onConfirm() {
        OptionDataSet[] options = new OptionDataSet[columns.length];
        for (int i = 0; i < columns.length; i++) {
            List<? extends OptionDataSet> items = options(i);
            options[i] = selected[i] < items.size() ? items.get(selected[i]) : null;
        }
        listener.onOptionSelect(this, selected.clone(), options);
    }

    public static class Builder {
        private final Context context;
        private final int hierarchy;
        private final OnOptionSelectListener listener;

        public Builder(Context context, int hierarchy, OnOptionSelectListener listener) {
            this.context = context;
            this.hierarchy = hierarchy;
            this.listener = listener;
        }

        public OptionPicker create() {
            return new OptionPicker(context, hierarchy, listener);
        }
    }
}
