/*
 * A compile-time value, also used as the default for the stored conference id.
 */
package com.rallelin.wiroc.Util;

public class Constants {

	/** Identifier of this app's conference on the server (sent as "identifier" at login). */
	public static final String CONFERENCE_ID = "1";
}
