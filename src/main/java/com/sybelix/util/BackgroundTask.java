/*
 * A daemon thread that runs execute once and passes any Exception it throws to ErrorReporter.
 */
package com.sybelix.util;

public abstract class BackgroundTask extends Thread {

  public BackgroundTask() {
    setDaemon(true);
  }

  protected abstract void execute() throws Exception;

  public final void run() {
    try {
      execute();
    } catch (Exception e) {
      ErrorReporter.report(e);
    }
  }
}
