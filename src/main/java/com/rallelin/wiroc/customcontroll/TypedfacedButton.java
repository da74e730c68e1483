/*
 * Button that, when inflated from layout XML outside the layout editor, draws its text with the
 * regular font asset; code-built instances keep the default typeface.
 */
package com.rallelin.wiroc.customcontroll;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.Button;

public class TypedfacedButton extends Button {

	public TypedfacedButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		if (attrs != null && !isInEditMode()) {
			this.setTypeface(Typeface.createFromAsset(context.getAssets(), "fonts/regular.otf"));
		}
	}

	public TypedfacedButton(Context context) {
		super(context);
	}

}
