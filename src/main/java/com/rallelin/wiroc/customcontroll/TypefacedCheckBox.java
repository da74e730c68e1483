/*
 * CheckBox that applies the regular font asset when inflated from XML outside the layout editor,
 * and keeps the default typeface otherwise.
 */
package com.rallelin.wiroc.customcontroll;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.CheckBox;

public class TypefacedCheckBox extends CheckBox {

	public TypefacedCheckBox(Context context) {
		super(context);
	}

	public TypefacedCheckBox(Context context, AttributeSet attrs) {
		super(context, attrs);
		if (attrs != null && !isInEditMode()) {
			this.setTypeface(Typeface.createFromAsset(context.getAssets(), "fonts/regular.otf"));
		}
	}

}
