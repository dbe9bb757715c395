package com.misarel.poseidon;

import android.os.Debug;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 *
 * Simple performance logger for profiling time lapse using System.currentTimeMillis
 *
 */
public class PerformanceLogger {

	/**
	 * Each thread gets its own list, so entries from different threads never mix and no locking is
	 * needed.
	 */
	private static ThreadLocal<List<LogEntry>> entries = new ThreadLocal<List<LogEntry>>();
	
	public static class LogEntry {
		String tag;
		long time;
		
		public String getTag() {
			return tag;
		}
		public long getTime() {
			return time;
		}		
	}
	
	public static void log(String tag) {
		LogEntry entry = new LogEntry();
		entry.tag = tag;
		entry.time = System.currentTimeMillis();
		
		List<LogEntry> list = entries.get();
		if (list == null) {
			list = new ArrayList<LogEntry>();
			entries.set(list);
		}
		list.add(entry);
	}
	
	public static List<LogEntry> getEntries() {
		return entries.get();
	}
	
	public static void clear() {
		List<LogEntry> list = entries.get();
		if (list != null) {
			list.clear();
		}
	}
	
	public static String dumpEntries() {
		List<LogEntry> list = entries.get();
		if (list == null) {
			return "";
		}
		
		StringBuilder builder = new StringBuilder();
		// Reports the gap between each pair of consecutive entries, so fewer than two entries
		// gives an empty string. For example, 'a' at 100 and 'b' at 130 gives "From 'a' to 'b':
		// 30ms".
		for (int i = 0, ie = list.size() - 1; i < ie; i++) {
			LogEntry entry2 = list.get(i + 1);
			LogEntry entry1 = list.get(i);
			builder.append("From '" + entry1.tag + "' to '" + entry2.tag + "': " + (entry2.time - entry1.time) + "ms\n");
		}
		return builder.toString();
	}

	private static final String TAG = "PerformanceLogger";

	/** Writes one performance line to the device log. */
	public static void logPerf(String msg) {
		Log.i(TAG, msg);
	}

	/** Logs the Java and native heap in use at a named point of the start-up. */
	public static void logMemMilestone(String name) {
		logPerf("memMilestone=" + name + " heapUsed=" + heapUsed() + " nativeHeapUsed=" + nativeHeapUsed()
				+ " heapMax=" + Runtime.getRuntime().maxMemory());
	}

	/** Bytes of the Java heap in use now. */
	public static long heapUsed() {
		Runtime runtime = Runtime.getRuntime();
		return runtime.totalMemory() - runtime.freeMemory();
	}

	/** Growth of the Java heap since heapUsed() returned before; negative if a GC ran in between. */
	public static long heapDelta(long before) {
		return heapUsed() - before;
	}

	/** Bytes allocated on the native heap now. */
	public static long nativeHeapUsed() {
		return Debug.getNativeHeapAllocatedSize();
	}

	/**
	 * Initial capacity for a HashMap/HashSet that holds count entries without rehashing at the
	 * default load factor 0.75. For example, 300 entries give 401.
	 */
	public static int hashTableCapacity(int count) {
		return (int) (count / 0.75f) + 1;
	}

	/**
	 * Rough size of a hash table of count strings holding chars characters in all: 4 bytes per
	 * table slot plus 16 for the table, and per entry 32 for the node, 24 for the String, 16 for
	 * its array and perEntryExtra for whatever else the entry holds; one byte per character, as
	 * asset paths are ASCII and stored compressed.
	 */
	public static long estimateStringCacheBytes(int count, long chars, int capacity, int perEntryExtra) {
		return capacity * 4L + 16 + (long) count * (32 + 24 + 16 + perEntryExtra) + chars;
	}
}
