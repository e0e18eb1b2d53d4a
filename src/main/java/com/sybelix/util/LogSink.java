/*
 * The destination that Log forwards info and error messages to once it is installed.
 */
package com.sybelix.util;

public interface LogSink {

  void info(Object message, Object[] args);
  void error(Object message, Object[] args);
}
