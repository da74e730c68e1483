/*
 * RadioButton that loads the regular font asset only in its two-argument, XML-inflation
 * constructor, and skips it in the layout editor.
 */
package com.rallelin.wiroc.customcontroll;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.RadioButton;

public class TypefacedRadioButton extends RadioButton {

	/**
	 * The custom font is not applied here, so a RadioButton built with a style argument shows the
	 * default typeface.
	 */
	public TypefacedRadioButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@SuppressLint("NewApi")
	public TypefacedRadioButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		if (attrs != null && !isInEditMode()) {
			this.setTypeface(Typeface.createFromAsset(context.getAssets(), "fonts/regular.otf"));
		}
	}

	public TypefacedRadioButton(Context context) {
		super(context);
	}

}
