/*
 * Counts how often each launch intent has been started and when it was last started, keyed by the
 * intent's URI string with source bounds removed, and stores the table in a private app file.
 * Three lists hold the tag, the count and the wall-clock time at the same index, and
 * incrementLaunch adds to or updates all three together so they stay aligned. The constructor
 * schedules loadStats on the IO executor. recordLaunch updates memory and schedules a background
 * save once more than SAVE_INTERVAL of elapsed realtime has passed since the last save. close
 * saves, then empties the lists before its callback; both save paths lock on the STATS_FILE_NAME
 * string constant.
 */
package com.welrovan.smart.android;

import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.util.Log;

import com.welrovan.smart.android.core.api.AppExecutors;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Keeps track of the number of times each shortcut is launched and when it was last launched.
 */
public class Stats {
    private static final String TAG = "Stats";
    
    /**
     * Used as the Context for every file read and write, and told about each recorded launch.
     */
    private final Launcher mLauncher;
    
    /**
     * Saves write this name plus ".tmp" and then rename it over this name; the same String object
     * is also the lock for saving.
     */
    private static final String STATS_FILE_NAME = "stats.log";
    /**
     * loadStats ignores a file whose first int differs from this value.
     */
    private static final int STATS_VERSION = 1;
    private static final int INITIAL_STATS_SIZE = 100;
    private static final boolean FLUSH_IMMEDIATELY = false;
    
    // Stores component names / intent strings.
    private final ArrayList<String> mIntents;
    // Stores launch counts, correlated with mIntents.
    private final ArrayList<Integer> mHistogram;
    /**
     * Wall-clock milliseconds from System.currentTimeMillis, unlike lastSaveTime, which uses
     * elapsedRealtime.
     */
    private final ArrayList<Long> mTimeStamps;
    
    // Minimum time between saves triggered by recordLaunch: 10 minutes.
    private final static long SAVE_INTERVAL = 10 * 60 * 1000;
    
    // Elapsed realtime of the last save.
    private long lastSaveTime = 0;
    
    /**
     * The lists start empty and are filled on the IO thread, so lookups made before loadStats
     * finishes return 0.
     */
    public Stats(Launcher launcher) {
        logMessage("Stats: constructor start");
        mLauncher = launcher;
        mIntents = new ArrayList<>();
        mHistogram = new ArrayList<>();
        mTimeStamps = new ArrayList<>();
        
        synchronized (STATS_FILE_NAME) {
            AppExecutors.INSTANCE.executeOnIoThread(this::loadStats);
            // Starting the clock here means the first recordLaunch will not save until
            // SAVE_INTERVAL has passed.
            lastSaveTime = SystemClock.elapsedRealtime();
        }
        logMessage("Stats: constructor dispatched loadStats");
    }
    
    /* Saves the stats and clears them, then runs the given callback. */
    public void close(Runnable completionListener) {
        logMessage("close: scheduling save and cleanup");
        AppExecutors.INSTANCE.executeInSequence(() -> {
            synchronized (STATS_FILE_NAME) {
                logMessage("close: running saveStats and clearing lists");
                // Saving comes before the clears so the file gets the final table; clearing first
                // would write zero entries.
                saveStats();
                if (mIntents != null) {
                    mIntents.clear();
                }
                if (mHistogram != null) {
                    mHistogram.clear();
                }
                if (mTimeStamps != null) {
                    mTimeStamps.clear();
                }
                logMessage("close: cleared data structures");
            }
        }, completionListener);
    }
    
    // Bumps the launch count and timestamp for the given intent string.
    private void incrementLaunch(String tag) {
        logMessage("incrementLaunch: " + tag);
        // A linear search over all tags; for example, a tag's first launch appends count 1, and a
        // second launch finds it at its index and sets the count to 2 with a fresh time.
        final int pos = mIntents.indexOf(tag);
        if (pos < 0) {
            mIntents.add(tag);
            mHistogram.add(1);
            mTimeStamps.add(System.currentTimeMillis());
            logMessage("incrementLaunch: added new entry " + tag);
        } else {
            mHistogram.set(pos, mHistogram.get(pos) + 1);
            mTimeStamps.set(pos, System.currentTimeMillis());
            logMessage("incrementLaunch: updated existing entry at pos " + pos);
        }
    }
    
    /* Returns the total number of times that this intent has been launched. */
    public int launchCount(Intent intent) {
        try {
            // The copy keeps the caller's intent unchanged, and dropping the source bounds makes
            // launches of the same target from different screen positions share one tag.
            final Intent lookupIntent = new Intent(intent);
            lookupIntent.setSourceBounds(null);
            // Must be built exactly as in recordLaunch, or stored tags will not match.
            final String tag = lookupIntent.toUri(0);
            final int pos = mIntents.indexOf(tag);
            if (pos < 0) {
                return 0;
            }
            return mHistogram.get(pos);
        } catch (Exception e) {
            Log.e(TAG, "launchCount: exception", e);
            return 0;
        }
    }
    
    /* Returns the last time in ms that this intent has been launched. */
    public long launchTime(Intent intent) {
        try {
            final Intent lookupIntent = new Intent(intent);
            lookupIntent.setSourceBounds(null);
            final String tag = lookupIntent.toUri(0);
            final int pos = mIntents.indexOf(tag);
            if (pos < 0) {
                // 0 means never launched or not yet loaded.
                return 0;
            }
            long time = mTimeStamps.get(pos);
            logMessage("launchTime: " + tag + " -> " + time);
            return time;
        } catch (Exception e) {
            Log.e(TAG, "launchTime: exception", e);
            return 0;
        }
    }
    
    public void recordLaunch(Intent intent) {
        recordLaunch(intent, null);
    }
    
    public void recordLaunch(Intent intent, ShortcutInfo shortcut) {
        final Intent launchIntent = new Intent(intent);
        launchIntent.setSourceBounds(null);
        final String tag = launchIntent.toUri(0);
        incrementLaunch(tag);
        final long now = SystemClock.elapsedRealtime();
        // For example, with lastSaveTime 1,000,000 and now 1,600,001 the gap is 600,001 ms, which
        // exceeds 600,000, so a save is scheduled.
        if (now - lastSaveTime > SAVE_INTERVAL) {
            saveOnly();
        }
        
        if (mLauncher != null) {
            // Runs after every recorded launch, whether or not a save was scheduled.
            mLauncher.updateHistoryApp();
        }
    }
    
    /**
     * Layout: int version, int entry count N, then N records of UTF tag, int count and long time.
     * The temp file is renamed over the real file only after a full write, so a failed write
     * leaves the previous file untouched.
     */
    private void saveStats() {
        logMessage("saveStats: start");
        DataOutputStream out = null;
        try {
            out = new DataOutputStream(mLauncher.openFileOutput(STATS_FILE_NAME + ".tmp", Context.MODE_PRIVATE));
            out.writeInt(STATS_VERSION);
            // The count comes from mHistogram but is used to index all three lists, which relies
            // on them having equal length.
            final int N = mHistogram.size();
            out.writeInt(N);
            for (int i = 0; i < N; i++) {
                out.writeUTF(mIntents.get(i));
                out.writeInt(mHistogram.get(i));
                out.writeLong(mTimeStamps.get(i));
            }
            out.close();
            // Nulled after the explicit close so the finally block does not close it a second
            // time.
            out = null;
            
            // The rename result is only logged; if it is false, the old file stays in place.
            boolean renamed = mLauncher.getFileStreamPath(STATS_FILE_NAME + ".tmp")
                    .renameTo(mLauncher.getFileStreamPath(STATS_FILE_NAME));
            logMessage("saveStats: finished, renamed=" + renamed + " entries=" + N);
        } catch (FileNotFoundException e) {
            Log.w(TAG, "saveStats: file not found", e);
        } catch (IOException e) {
            Log.e(TAG, "saveStats: io exception", e);
        } finally {
            try {
                if (out != null) {
                    out.close();
                }
            } catch (IOException e) {
                Log.e(TAG, "saveStats: failed to close stream", e);
            }
        }
    }
    
    /**
     * Reads the layout written by saveStats and appends to the lists without clearing them first.
     */
    private void loadStats() {
        logMessage("loadStats: start");
        DataInputStream in = null;
        try {
            in = new DataInputStream(mLauncher.openFileInput(STATS_FILE_NAME));
            final int version = in.readInt();
            if (version == STATS_VERSION) {
                final int N = in.readInt();
                for (int i = 0; i < N; i++) {
                    final String tag = in.readUTF();
                    final int n = in.readInt();
                    final long time = in.readLong();
                    // All three fields of a record are read before any list is changed, so a read
                    // that fails mid-record, such as an EOFException on a truncated file, keeps
                    // the lists aligned with only whole records.
                    mIntents.add(tag);
                    mHistogram.add(n);
                    mTimeStamps.add(time);
                }
                logMessage("loadStats: loaded entries=" + mIntents.size()
                        + Arrays.asList(new ArrayList[]{mIntents}));
            } else {
                Log.w(TAG, "loadStats: version mismatch: " + version);
            }
        } catch (FileNotFoundException e) {
            // On first run no file exists yet, and stats start empty.
            Log.i(TAG, "loadStats: no existing stats file");
        } catch (IOException e) {
            Log.e(TAG, "loadStats: io exception", e);
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
            } catch (IOException e) {
                Log.e(TAG, "loadStats: failed to close stream", e);
            }
        }
        logMessage("loadStats: end");
    }
    
    public int getHistoryCount() {
        // The number of distinct tags, not the total number of launches.
        return mIntents.size();
    }
    
    public void saveOnly() {
        logMessage("saveOnly: scheduling save");
        AppExecutors.INSTANCE.executeOnIoThread(() -> {
            synchronized (STATS_FILE_NAME) {
                logMessage("saveOnly: running saveStats");
                saveStats();
                // The interval restarts only after the write has finished.
                lastSaveTime = SystemClock.elapsedRealtime();
            }
        });
    }
    
    // for logging only; currently does nothing
    private void logMessage(String msg) {
    }
}
