/*
 * Holds the application's version string as a public constant for other code to read.
 */
package com.gardatra.utils;

public class UpdateUtils {

	public static final String versionName = "1.0.1"; //版本号
	
}
