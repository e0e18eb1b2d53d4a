/*
 * Passes a file error's throwable on to ErrorReporter.report.
 */
package com.velvano.util;

import com.sybelix.util.ErrorReporter;

import java.io.File;

public class FileErrorLogger {

	public static void logFileError(File file,Throwable e) {
		ErrorReporter.report(e);

	}
	
	
}
