/*
 * Logging and job-scheduling hub. Messages go to an installed LogSink or, when none is installed,
 * to standard out and standard error. The first call to schedule starts a single daemon
 * SchedulerThread, which checks the shared jobs map every 50 ms. schedule, cancel and that
 * checking loop all lock SchedulerThread.class around the map.
 */
package com.sybelix.util;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Log {

  private static LogSink listener;
  private static boolean debugEnabled;
  static Map<String, ScheduledJob> jobs = new HashMap<>();
  static SchedulerThread scheduler = null;
  static Set<String> warnedKeys = new HashSet<>();

  public static String formatStackTrace(Throwable t) {

    StringWriter sw = new StringWriter();
    t.printStackTrace(new PrintWriter(sw));
    String fullTrace = sw.toString();
    List<String> lines = StringUtils.splitLines(fullTrace);
    // The line pattern is searched with find, so it picks lines containing a colon followed by
    // digits. The exclude pattern must match the whole line. Each lookup yields null when no line
    // qualifies.
    String topFile = StringUtils.findMatchExcluding(lines, ".*?:\\d+.*?", ".*?common.*?", 0);
    return fullTrace + "\nError Message:\t " + t.getMessage() + "\nStack Top:\t " + lines.get(0) + "\nFirst Line:\t " + StringUtils.findMatch(lines, ".*?:\\d+.*?", 0) + "\nNon-Common:\t " + topFile;
  }

  public static void sleep(int ms) {
    try {
      // On interrupt, this prints the stack trace and returns early.
      Thread.sleep(ms);
    } catch (InterruptedException ie) {
      ie.printStackTrace();
    }
  }

  public static void setListener(LogSink newListener) {
    listener = newListener;
  }

  public static void info(Object message, Object... args) {
    // The sink is read once into a local, so a concurrent setListener can't swap it between the
    // null check and the call.
    LogSink current = listener;
    if (current != null) {
      current.info(message, args);
      return;
    }
    System.out.println(message);
  }

  public static void setPrefix(String prefix) {
    setListener(new LogSink() {
      @Override
      public void info(Object message, Object[] args) {
        // args are ignored here. Each line gets its own prefix, so prefix "[x] " turns "a\nb" into
        // "[x] a" and "[x] b".
        String[] lines = message.toString().split("\n");
        StringBuilder sb = new StringBuilder();
        for (String line : lines) {
          if (sb.length() > 0) {
            sb.append("\n");
          }
          sb.append(prefix + line);
        }
        System.out.println(sb);
      }

      @Override
      public void error(Object message, Object[] args) {
        // Errors pass through the same prefixing code, so they go to standard out, not standard
        // error.
        info(message, args);
      }
    });
  }

  private static class ScheduledJob {

    Long lastRun = null;
    Long interval = null;
    Runnable task;

    public ScheduledJob(Long lastRun, Long interval, Runnable task) {
      this.lastRun = lastRun;
      this.interval = interval;
      this.task = task;
    }

    public Long getInterval() {
      return interval;
    }

    public void setLastRun(Long lastRun) {
      this.lastRun = lastRun;
    }

    public Long getLastRun() {
      return lastRun;
    }

    public Runnable getTask() {
      return task;
    }
  }

  /**
   * Scheduling an existing name replaces the old job. lastRun starts at now, so the first run
   * comes one interval after scheduling.
   */
  public static synchronized void schedule(String name, Runnable task, long interval) {
    synchronized (SchedulerThread.class) {
      if (scheduler == null) {
        scheduler = new SchedulerThread();
        scheduler.start();
      }
      jobs.put(name, new ScheduledJob(System.currentTimeMillis(), interval, task));
    }
  }

  public static void cancel(String name, boolean ignoreMissing) throws Exception {
    // Unless ignoreMissing is set, an unknown name throws an Exception.
    synchronized (SchedulerThread.class) {
      ScheduledJob job = jobs.remove(name);
      if (job == null && !ignoreMissing) {
        throw new Exception("Not such job: " + name);
      }
    }
  }

  private static class SchedulerThread extends BackgroundTask {

    @Override
    protected void execute() {
      while (true) {
        // Tasks run while this lock is held, so schedule and cancel called from other threads wait
        // until the current pass finishes.
        synchronized (SchedulerThread.class) {
          Long now = System.currentTimeMillis();
          for (String name : jobs.keySet()) {
            ScheduledJob job = jobs.get(name);
            Long lastRun = job.getLastRun();
            Long interval = job.getInterval();
            Long nextRun = lastRun + interval;
            if (now >= nextRun) {
              try {
                job.getTask().run();
              } catch (RuntimeException e) {
                // A failing job must not end the thread, which runs every other job too.
                ErrorReporter.report(e);
              }
              // lastRun is set to the check time, not the due time, so lateness adds up. Example:
              // with interval 1000, scheduled at 0 and checked at 1030, the next run is due at
              // 2030.
              job.setLastRun(now);
            }
          }
        }
        Log.sleep(50);
      }
    }
  }

  public static void error(String message, Object... args) {
    LogSink current = listener;
    if (current != null) {
      current.error(message, args);
      return;
    }
    System.err.println(message);
  }

  public static void setDebug(boolean b) {
    debugEnabled = b;
  }

  public static boolean isDebug() {
    return debugEnabled;
  }

  public static boolean equalsOrNull(Object src, Object matcher, boolean identical) {
    // When exactly one side is null, the result is the identical flag itself.
    if (src == matcher) {
      return true;
    } else if (src == null || matcher == null) {
      return identical;
    } else {
      return src.equals(matcher);
    }
  }

  public static String testStackTrace() {
    try {
      throw new Exception("Test stack trace");
    } catch (Exception e) {
      return formatStackTrace(e);
    }
  }

  public static void info(String message) {
    info((Object) message);
  }

  /**
   * Each distinct key is logged once through info. After more than 1000 keys are stored, each new
   * key is still logged and added, then a RuntimeException is thrown. Repeated keys return
   * quietly.
   */
  public static void warnOnce(String key) {
    if (warnedKeys.contains(key)) {
      return;
    }
    Log.info(key);
    warnedKeys.add(key);
    if (warnedKeys.size() > 1000) {
      // Fail
      throw new RuntimeException("Fix these warnings");
    }
  }
}
