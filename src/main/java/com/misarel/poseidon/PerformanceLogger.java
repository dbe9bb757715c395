package com.misarel.poseidon;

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
}
