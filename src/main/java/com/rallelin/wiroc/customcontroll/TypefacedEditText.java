/*
 * EditText that swaps in the regular font asset only through its two-argument constructor, which
 * is the one used for XML inflation outside the layout editor.
 */
package com.rallelin.wiroc.customcontroll;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.EditText;

public class TypefacedEditText extends EditText {

	/**
	 * This constructor does not set the custom typeface, so views built with an explicit style
	 * keep the default font.
	 */
	public TypefacedEditText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@SuppressLint("NewApi")
	public TypefacedEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		if (attrs != null && !isInEditMode()) {
			this.setTypeface(Typeface.createFromAsset(context.getAssets(), "fonts/regular.otf"));
		}
	}

	public TypefacedEditText(Context context) {
		super(context);
	}

}
