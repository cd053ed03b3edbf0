// Stand-in for pickerview's wheel column: a NumberPicker styled by the library-wide defaults below.
package org.jaaksi.pickerview.widget;

import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.util.TypedValue;
import android.widget.NumberPicker;

public class PickerView extends NumberPicker {
    /** Row height, in dp. */
    public static int sDefaultItemSize = 50;
    /** Text sizes, in sp. */
    public static int sOutTextSize = 18;
    public static int sCenterTextSize = 22;
    public static int sCenterColor = Color.BLUE;
    public static int sOutColor = Color.GRAY;

    public PickerView(Context context) {
        super(context);
        setDescendantFocusability(FOCUS_BLOCK_DESCENDANTS);
        setWrapSelectorWheel(false);
        float density = getResources().getDisplayMetrics().density;
        setMinimumHeight((int) (sDefaultItemSize * 3 * density));
        // Before API 29 NumberPicker lacks text and divider setters, so these styles are dropped
        // there; pickerview draws them itself on all API levels.
        if (Build.VERSION.SDK_INT >= 29) {
            setTextColor(sCenterColor);
            setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sCenterTextSize,
                    getResources().getDisplayMetrics()));
            setSelectionDividerHeight(Color.alpha(DefaultCenterDecoration.sDefaultLineColor) == 0 ? 0
                    : Math.max(1, (int) (DefaultCenterDecoration.sDefaultLineWidth * density)));
        }
    }
}
