/*
 * Background thread that does not keep the JVM running; exceptions from execute go to
 * ErrorReporter.report.
 */
package com.velvano.util;

import com.sybelix.util.ErrorReporter;

public abstract class DaemonThread extends Thread {

	public DaemonThread(){
		setDaemon(true);
	}
	public abstract void execute() throws Exception;
	
	@Override
	public final void run(){
		try{
			execute();
		}catch (Exception e) {
			ErrorReporter.report(e);
			
		}
	}

}
