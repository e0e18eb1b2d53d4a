/*
 * Runnable whose execute may throw; any exception goes to ErrorReporter.report instead of escaping
 * run.
 */
package com.velvano.util;

import com.sybelix.util.ErrorReporter;

public abstract class SafeRunnable implements Runnable {

	protected abstract void execute() throws Exception;

	@Override
	public void run() {
		try{
			execute();
		}catch(Exception e){
			ErrorReporter.report(e);
		}	
	}
	
}
