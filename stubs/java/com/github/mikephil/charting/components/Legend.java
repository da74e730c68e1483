// Stand-in for MPAndroidChart Legend: a colour box and the label of each data set.
package com.github.mikephil.charting.components;

public class Legend extends ComponentBase {
}
