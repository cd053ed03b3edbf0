// Stand-in for pickerview's centre decoration style: the width (dp) and colour of the lines around the selected row.
package org.jaaksi.pickerview.widget;

import android.graphics.Color;

public class DefaultCenterDecoration {
    public static float sDefaultLineWidth = 1f;
    public static int sDefaultLineColor = Color.LTGRAY;
}
