/*
 * A global error sink. It counts reports under a class lock, keeps the latest error, and forwards
 * each error to the installed handler, or prints its stack trace when no handler is set.
 */
package com.sybelix.util;

public class ErrorReporter {

  static ErrorHandler handler;
  public static int errorCount = 0;
  public static Throwable lastError = null;

  public static void setHandler(ErrorHandler handler) {
    ErrorReporter.handler = handler;
  }

  public static void report(Throwable e) {

    lastError = e;
    synchronized (ErrorReporter.class) {
      errorCount++;
    }

    ErrorHandler current = handler;
    if (current != null) {
      current.handle(e);
    } else {
      e.printStackTrace();
    }
  }

}
