/*
 * Collects named timestamps from any thread and later reports them relative to the first one.
 * addTs takes the time on the caller's thread, then hands the append to a shared WorkQueue.
 * outPutAll pauses briefly so queued appends can land, then reads and clears the list under its
 * lock.
 */
package com.quavador.common;

import java.util.ArrayList;

public class TSStatistics {
    private static String className = TSStatistics.class.getName();
    private static ArrayList<TimedEntry> timestamps = new ArrayList<TimedEntry>();
    private static WorkQueue worker = new WorkQueue(new String[]{className});

    public static void addTs(final String name) {
    		// The time is read before queueing, so delay in the worker does not shift it.
    		final TimedEntry entry = new TimedEntry(name, System.currentTimeMillis());
        worker.execute(new Runnable() {
            @Override
            public void run() {
            	Thread t = Thread.currentThread();
        		String name = t.getName();
        		// The worker thread is renamed only while adding, and finally restores its name.
        		t.setName(name + " - TSStatistics : add TS");
        		try {
	               synchronized (timestamps) { timestamps.add(entry); }
        		} finally {
        			t.setName(name);
        		}
            }
        });
    }

    public static StringBuffer outPutAll () {
        StringBuffer msg = new StringBuffer();
        long baseTs = 0;
        boolean first = true;
        try {
			Thread.sleep(200);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
        // The worker adds under the same lock, so it waits while the list is read and cleared.
        synchronized (timestamps) {
            for (TimedEntry entry : timestamps) {
                String name = entry.getName();
                Long timestamp =  entry.getTimestamp();
                if (first) {
                    baseTs = timestamp;
                    first = false;
                }
                // With entries at 1000 and 1250 ms, the offsets printed are 0 and 250.
                msg.append("<" + name + ">,\t" + (timestamp - baseTs) + ",\t" + (timestamp)).append("\n");
            }
            // Clearing reports each entry once, so the next call's base is the next entry added.
            timestamps.clear();
        }
        return msg;
    }
    
	@Override
	protected void finalize() throws Throwable {
		worker.shutdown();
		super.finalize();
	}
}
