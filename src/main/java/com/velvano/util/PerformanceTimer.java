/*
 * Times named sections of code per thread and keeps start counts, total times and a history of
 * start and end pairs. In stack mode, the default, start pushes the name on the calling thread's
 * stack and records the time under the path of enclosing names joined by "_". end must name the
 * top of that stack; it pops it and rebuilds the same path to find the start. Each thread's stack
 * and time maps are looked up by thread id and made on first use. begin returns a separate
 * stopwatch object that uses none of this state.
 */
package com.velvano.util;

import com.sybelix.util.CollectionUtils;
import com.sybelix.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;
import java.util.Stack;
import java.util.TreeSet;

public class PerformanceTimer {
	static boolean stackMode = true;

	static Map<Long, Map<String, Long>> threadStartTimes = new HashMap<>();
	static Map<Long, Map<String, Long>> threadStopTimes = new HashMap<>();
	static Map<Long, Stack<String>> threadStacks = new HashMap<>();

	static Map<String, Long> startCounts = new HashMap<>();
	static Map<String, Long> totalTimes = new HashMap<>();
	/**
	 * Each name's [start, end] pairs, appended by end.
	 */
	static Map<String, List<Long[]>> timeHistory = new HashMap<>();
	static List<Object> pending = new ArrayList<>();
	static boolean reserved = false;
	private static boolean enabled = true;
	static boolean configured = false;
	/**
	 * Names on which start and end do nothing and end returns 0.
	 */
	static SortedSet<String> ignoredNames = new TreeSet<>();
	static long[] durations = new long[100];
	static {
		for (int i = 0; i < durations.length; i++) {
			durations[i] = -1;
		}
	}
	long startTime;

	public PerformanceTimer(long startTime) {
		this.startTime = startTime;
	}

	public long elapsedMillis() {
		return System.currentTimeMillis() - this.startTime;
	}

	public static long end(String name, boolean log) throws Exception {

		if (!enabled) {
			return 0;
		}

		if (ignoredNames.contains(name)) {
			return 0;
		}
		getThreadStack();
		if (stackMode) {
			// Example: after start("load") and start("parse"), end("parse") pops and looks up
			// "load_parse"; end("load") at that point throws instead.
			name = popStack(name);
		}

		Map<String, Long> threadTimes = getThreadStartTimes();
		Long start = threadTimes.get(name);
		if (start == null) {
			throw new Exception("Not started: " + name);
		}
		long now = System.currentTimeMillis();
		synchronized (timeHistory) {
			CollectionUtils.addToMultiMap(name, new Long[] { start, now }, timeHistory);
		}
		getThreadStopTimes().put(name, now);
		long elapsed = now - start;

		CollectionUtils.addToLongCounter(totalTimes, name, elapsed);
		if (log) {
			Log.info("REPORT for '" + name + "'  Time: " + elapsed / 1000d);
		}
		return elapsed;
	}

	public static void start(String name) throws Exception {
		if (!enabled) {
			return;
		}
		if (ignoredNames.contains(name)) {
			return;
		}
		if (stackMode) {
			// Underscores are barred because "_" joins the names in a path, so a name "a_b" would
			// clash with b nested in a.
			if (name.contains("_")) {
				throw new Exception("Do not put underscores in name during stackmode");
			}
			name = pushStart(name);
		}
		Map<String, Long> threadTimes = getThreadStartTimes();

				Map<String, Long> stopTimes = getThreadStopTimes();
				long now = System.currentTimeMillis();

				threadTimes.put(name, now);

				// Clears any stop time left from an earlier run.
				stopTimes.put(name, null);

				CollectionUtils.addToLongCounter(startCounts, name, 1L);

	}

	public static void setEnabled(boolean b) throws Exception {
		// The first call fixes the setting; a later call may repeat it but throws if it tries to
		// change it.
		if (configured && enabled != b) {
			throw new Exception("Already set");
		}
		enabled = b;
		configured = true;
	}

	/**
	 * Ends the running timer, as getElapsed does, and returns the time of all its runs, this one
	 * included.
	 */
	public static long getTotalTime(String name) throws Exception {
		getElapsed(name);
		synchronized (totalTimes) {
			// The stack was popped by getElapsed, so the path rebuilt here is the key that end
			// added to.
			Long total = totalTimes.get(stackMode ? buildStackName(name) : name);
			return total == null ? 0 : total;
		}
	}

	public static PerformanceTimer begin() {
		return new PerformanceTimer(System.currentTimeMillis());
	}

	public static long getElapsed(String name) throws Exception {
		return end(name, false);
	}

	private static synchronized Map<String, Long> getThreadStartTimes() {
		long threadId = Thread.currentThread().getId();
		Map<String, Long> threadTimes = threadStartTimes.get(threadId);
		if (threadTimes == null) {
			threadTimes = new HashMap<>();
			threadStartTimes.put(threadId, threadTimes);
		}
		return threadTimes;
	}

	private static String pushStart(String name) throws Exception {

		Stack<String> threadStack = getThreadStack();

		// A name already anywhere on this thread's stack cannot be started again until it ends.
		if (threadStack.contains(name)) {
			throw new Exception("Already started: " + name);
		}
		// The path is built before the push, so it holds the enclosing names and then this one.
		String stackName = buildStackName(name);
		threadStack.push(name);
		return stackName;
	}

	private static synchronized Map<String, Long> getThreadStopTimes() {
		long threadId = Thread.currentThread().getId();
		Map<String, Long> threadTimes = threadStopTimes.get(threadId);
		if (threadTimes == null) {
			threadTimes = new HashMap<>();
			threadStopTimes.put(threadId, threadTimes);
		}
		return threadTimes;
	}

	private static String buildStackName(String name) {
		String toReturn = "";
		// Stack iterates bottom to top, giving the outermost name first; an empty stack leaves
		// just the name.
		for (String stackName : getThreadStack()) {
			if (toReturn.length() > 0) {
				toReturn += "_";
			}
			toReturn += stackName;
		}
		if (toReturn.length() > 0) {
			toReturn += "_";
		}
		toReturn += name;
		return toReturn;
	}

	private static synchronized Stack<String> getThreadStack() {
		long threadId = Thread.currentThread().getId();
		Stack<String> threadStack = threadStacks.get(threadId);
		if (threadStack == null) {
			threadStack = new Stack<>();
			threadStacks.put(threadId, threadStack);
		}
		return threadStack;
	}

	private static String popStack(String name) throws Exception {
		Stack<String> stack = getThreadStack();
		if (stack.empty()) {
			throw new Exception("Not started: " + name);
		}
		synchronized (stack) {
			if (!stack.peek().equals(name)) {
				throw new Exception("Ending '" + name + "' but expecting " + stack.peek());
			}
		}
		stack.pop();
		// Built after the pop, so it matches the path that start built before its push.
		return buildStackName(name);
	}

}
