// Stand-in for MPAndroidChart YAxis: the value axis (horizontal grid lines).
package com.github.mikephil.charting.components;

public class YAxis extends AxisBase {
}
