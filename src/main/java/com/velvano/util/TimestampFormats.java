/*
 * One shared date format for timestamps down to milliseconds.
 */
package com.velvano.util;

import java.text.SimpleDateFormat;

public class TimestampFormats {
	public static SimpleDateFormat timestampFormat =  new SimpleDateFormat("yyyy-MMM-d HH-mm-ss SSS");
}
