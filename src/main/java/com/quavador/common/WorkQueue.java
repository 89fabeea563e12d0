/*
 * Runs submitted Runnable tasks in order on one background thread, which is started when the queue
 * is constructed. Callers append to a shared linked list under that list's lock and wake the
 * worker. The worker waits on the list, removes the head, and runs it outside the lock, so new
 * tasks can be queued while one is running. Shutdown drops every pending task, then stops each
 * worker by clearing its flag and queueing an empty task.
 */
package com.quavador.common;

import java.util.LinkedList;

public final class WorkQueue {
    private final WorkerThread[] workers = new WorkerThread[1];
    private final LinkedList<Runnable> tasks = new LinkedList<Runnable>();

    public WorkQueue() {
        for (int i = 0; i < 1; ++i) {
            workers[i] = new WorkerThread("worker thread");
            workers[i].start();
        }
    }

    public WorkQueue(String threadName) {
        this(new String[] { threadName });
    }

    /**
     * Only the first name is read because the worker array holds one thread; the one-element array
     * built by the single-name constructor fits this.
     */
    public WorkQueue(String[] threadName) {
        for (int i = 0; i < 1; ++i) {
            workers[i] = new WorkerThread(threadName[i]);
            workers[i].start();
        }
    }

    public final void execute(Runnable task) {
        synchronized (tasks) {
            tasks.addLast(task);
            // notify wakes a single waiting worker, which is enough since each added task needs
            // only one consumer.
            tasks.notify();
        }
    }

    /**
     * The names the engines give execute and shutdown.
     */
    public final void post(Runnable task) {
        execute(task);
    }

    public final void quit() {
        shutdown();
    }

    public final void shutdown() {
        synchronized (tasks) {
            // Clearing first means tasks queued before shutdown are dropped instead of run, and
            // the empty task posted by quit is next in line.
            tasks.clear();
        }
        if (workers != null && workers.length > 0) {
            WorkerThread[] threads = workers;
            int count = threads.length;

            for (int i = 0; i < count; ++i) {
                WorkerThread worker = threads[i];
                worker.quit();
            }

        }
    }

    final class WorkerThread extends Thread {
        private boolean running = true;
        private WorkQueue owner = WorkQueue.this;

        public WorkerThread(String threadName) {
            super(threadName);
        }

        @Override
        public final void run() {
            while (running) {
                Runnable task;
                synchronized (owner.tasks) {
                    // An interrupt does not end the wait: the exception is ignored and the loop
                    // waits again while the list is empty, so exiting relies on the empty task
                    // from quit.
                    while (owner.tasks.isEmpty()) {
                        try {
                            owner.tasks.wait();
                        } catch (InterruptedException e) {
                        }
                    }
                    task = owner.tasks.removeFirst();
                }
                try {
                    task.run();
                } catch (RuntimeException e) {
                    e.printStackTrace();
                    Logger.d("quavador", (e.getMessage() == null ? "RuntimeException in WorkQueue" : e.getMessage()));
                }
            }
        }

        public final void quit() {
            // The flag is cleared before the wake-up task is queued, so once that task has run the
            // loop test fails and the thread ends.
            running = false;
            // no-op task wakes the waiting worker so it can leave its loop
            owner.execute(new Runnable() {
                @Override
                public void run() {
                }
            });
            try {
                this.interrupt();
            } catch (Exception e1) {
            }
        }
    }

}
