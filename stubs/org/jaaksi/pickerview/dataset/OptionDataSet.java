// Stand-in for pickerview's OptionDataSet: one option of an OptionPicker column, with the options of the next column.
package org.jaaksi.pickerview.dataset;

import java.util.List;

public interface OptionDataSet {
    String getValue();

    CharSequence getCharSequence();

    List<? extends OptionDataSet> getSubs();
}
