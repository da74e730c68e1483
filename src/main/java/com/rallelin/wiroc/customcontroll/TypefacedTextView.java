/*
 * TextView that reads an integer typeface code from its XML attributes and asks TypefaceCache for
 * the matching font, so the cache shares the font across views.
 */
package com.rallelin.wiroc.customcontroll;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.TextView;

import com.rallelin.wiroc.R;

public class TypefacedTextView extends TextView {

	public TypefacedTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		if (attrs != null) {
			TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.TypefacedTextView);
			// A missing attribute gives -1, which maps to no path and a null typeface, leaving the
			// default font. Recycling before use is fine because the int has already been copied
			// out.
			int fontIndex = typedArray.getInt(R.styleable.TypefacedTextView_typeface, -1);
			typedArray.recycle();
			if (!isInEditMode()) {
				this.setTypeface(TypefaceCache.getTypeface(context.getAssets(), fontIndex));
			}
		}
	}

	public TypefacedTextView(Context context) {
		super(context);
	}

}
