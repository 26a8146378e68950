package com.welrovan.smart.android.utils;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayDeque;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Accepts named async steps and runs them on the main thread,
 * moving to the next step only after the previous step calls done().
 */
public final class SdkInitOrchestrator {

    private static final String TAG = "SdkInit...";

    // Async step contract: you may call done.run() on any thread.
    public interface AsyncStep {
        void run(Runnable done);
    }

    private static final class NamedStep {
        final String name;
        final AsyncStep step;

        NamedStep(String name, AsyncStep step) {
            this.name = name;
            this.step = step;
        }
    }

    private final ArrayDeque<NamedStep> steps = new ArrayDeque<>();
    private final Handler main = new Handler(Looper.getMainLooper());
    private final AtomicBoolean started = new AtomicBoolean(false);

    // Add an async step.
    public void addAsync(String name, AsyncStep step) {
        steps.add(new NamedStep(name, step));
    }

    // Kick off the sequence; ignored while a sequence is already running.
    public void start() {
        // The flag stays set until the queue drains, so a second start() while steps remain does
        // nothing; steps added meanwhile still run in this sequence.
        if (!started.compareAndSet(false, true)) {
            return;
        }
        scheduleNextOnMain();
    }

    private void scheduleNextOnMain() {
        if (Looper.myLooper() == main.getLooper()) {
            runNext();
        } else {
            main.post(this::runNext);
        }
    }

    /**
     * Each step is posted rather than run inline, so a step whose done() fires synchronously does
     * not recurse through the whole queue on one stack.
     */
    private void runNext() {
        NamedStep next = steps.pollFirst();
        if (next == null) {
            // Clearing the flag only on an empty queue lets a later start() run steps added after
            // the sequence finished.
            started.set(false);
            return;
        }

        // Always execute each step on the main thread for predictability.
        main.post(new Runnable() {
            // One flag per step, so a done() called twice advances the queue only once.
            final AtomicBoolean calledDone = new AtomicBoolean(false);

            @Override
            public void run() {
                try {
                    Log.d(TAG, "Running step: " + next.name);
                    next.step.run(() -> {
                        // done guard: prevent double-advance
                        if (!calledDone.compareAndSet(false, true)) return;
                        // Ensure next step is still scheduled from main
                        scheduleNextOnMain();
                    });
                } catch (Throwable t) {
                    Log.e(TAG, "Error while running step: " + next.name, t);
                    // best-effort: continue to next step
                    scheduleNextOnMain();
                }
            }
        });
    }
}
