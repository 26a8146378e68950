/*
 * Holds a FIFO of runnables guarded by mQueue. Each main-looper message runs one entry and then
 * sends the next message, so other main-thread work can run between entries. post sends a message
 * only when the queue goes from empty to one entry; after that the handler chains itself until the
 * queue is empty. Entries carry a type so that a group can be cancelled together.
 */
package com.welrovan.smart.android;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.MessageQueue;

import java.util.LinkedList;

/** Queue of runnables run one per message on the main thread, so long binds don't block input. */
public class DeferredHandler {
    private static class Entry {
        final Runnable runnable;
        final int type;

        Entry(Runnable runnable, int type) {
            this.runnable = runnable;
            this.type = type;
        }
    }

    private final LinkedList<Entry> mQueue = new LinkedList<>();
    private final MessageQueue mMessageQueue = Looper.getMainLooper().getQueue();
    private final Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            Entry entry;
            synchronized (mQueue) {
                // A message left over after a cancel or flush finds nothing to run.
                if (mQueue.isEmpty()) {
                    return;
                }
                entry = mQueue.removeFirst();
            }
            // Runs outside the lock, so other threads can post while it runs.
            entry.runnable.run();
            synchronized (mQueue) {
                scheduleNextLocked();
            }
        }
    };

    public void post(Runnable runnable) {
        post(runnable, 0);
    }

    public void post(Runnable runnable, int type) {
        synchronized (mQueue) {
            mQueue.add(new Entry(runnable, type));
            // With more entries already queued, a message is already pending and the chain will
            // reach this one.
            if (mQueue.size() == 1) {
                scheduleNextLocked();
            }
        }
    }

    /** Runs the runnable once the main thread has nothing else to do. */
    public void postIdle(final Runnable runnable) {
        // Queued like any entry; when run, it registers an idle handler, and returning false
        // removes that handler after one run.
        post(() -> mMessageQueue.addIdleHandler(() -> {
            runnable.run();
            return false;
        }));
    }

    public void cancelAllRunnablesOfType(int type) {
        synchronized (mQueue) {
            mQueue.removeIf(e -> e.type == type);
        }
    }

    /** Runs everything queued now, on the calling thread. */
    public void flush() {
        // Copies and clears under the lock, then runs the copy outside it. Messages still pending
        // later find an empty queue.
        LinkedList<Entry> queue;
        synchronized (mQueue) {
            queue = new LinkedList<>(mQueue);
            mQueue.clear();
        }
        for (Entry entry : queue) {
            entry.runnable.run();
        }
    }

    private void scheduleNextLocked() {
        if (!mQueue.isEmpty()) {
            mHandler.sendEmptyMessage(1);
        }
    }
}
