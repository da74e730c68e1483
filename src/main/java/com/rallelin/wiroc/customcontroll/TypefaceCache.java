/*
 * Maps an integer font code to a font asset path and caches one Typeface per path in a static
 * table, so views that share a font load its asset once.
 */
package com.rallelin.wiroc.customcontroll;

import android.content.res.AssetManager;
import android.graphics.Typeface;

import java.util.Hashtable;

public class TypefaceCache {
	private static final Hashtable<String, Typeface> typefaces = new Hashtable<String, Typeface>();

	public static Typeface getTypeface(AssetManager assetManager, int type) {
		synchronized (typefaces) {
			String fontPath = getFontPath(type);
			// No font file for this type: null keeps the view's default typeface.
			if (fontPath == null)
				return null;
			// Codes 0, 1 and 2 map to regular, light and bold. The lock covers the check and the
			// put, so two callers cannot both create the same typeface; if createFromAsset throws,
			// nothing is cached.
			if (!typefaces.containsKey(fontPath)) {
				Typeface typeface = Typeface.createFromAsset(assetManager, fontPath);
				typefaces.put(fontPath, typeface);
			}
			return typefaces.get(fontPath);
		}
	}

	private static String getFontPath(int type) {
		String fontPath = null;
		switch (type) {
			case 0:
				fontPath = "fonts/regular.otf";
				break;
			case 1:
				fontPath = "fonts/light.otf";
				break;
			case 2:
				fontPath = "fonts/bold.otf";
				break;
			default:
				break;
		}
		return fontPath;
	}
}
