package com.welrovan.smart.android.models.tasks;

import com.welrovan.smart.android.AllAppsList;
import com.welrovan.smart.android.LauncherAppState;
import com.welrovan.smart.android.LauncherModelNew;

/** A change to the model run on the loader thread. */
public abstract class ModelTask implements Runnable {
    protected final LauncherAppState mApp;
    protected final LauncherModelNew model;
    protected final AllAppsList mBgAllAppsList;

    public ModelTask(LauncherAppState app, LauncherModelNew model, AllAppsList allAppsList) {
        this.mApp = app;
        this.model = model;
        this.mBgAllAppsList = allAppsList;
    }
}
