/*
 * A callback that ErrorReporter hands each reported Throwable to when one is set.
 */
package com.sybelix.util;

public interface ErrorHandler {

  void handle(Throwable e);
}
