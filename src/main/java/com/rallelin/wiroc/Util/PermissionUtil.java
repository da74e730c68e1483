/*
 * Reads the grant results of a runtime permission request.
 */
package com.rallelin.wiroc.Util;

import android.content.pm.PackageManager;

public class PermissionUtil {

	/**
	 * True when at least one permission was requested and every one of them was granted.
	 */
	public static boolean verifyPermissions(int[] grantResults) {
		// An empty array, which the platform delivers when a request is interrupted, counts as not
		// granted.
		if (grantResults == null || grantResults.length < 1) {
			return false;
		}
		for (int result : grantResults) {
			if (result != PackageManager.PERMISSION_GRANTED) {
				return false;
			}
		}
		return true;
	}
}
