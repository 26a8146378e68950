/*
 * Declares getContent for the pane's view and the callbacks it gets around the switch; prepare,
 * start and end are told whether the change animates and whether it goes to the workspace.
 */
package com.welrovan.smart.android;

import android.view.View;

/** A pane that takes part in the switch between the workspace and the app drawer. */
interface LauncherTransitionable {
    View getContent();

    void onLauncherTransitionPrepare(Launcher l, boolean animated, boolean toWorkspace);

    void onLauncherTransitionStart(Launcher l, boolean animated, boolean toWorkspace);

    void onLauncherTransitionStep(Launcher l, float t);

    void onLauncherTransitionEnd(Launcher l, boolean animated, boolean toWorkspace);
}
