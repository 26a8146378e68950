/*
 * Holds only the component name of an item not yet placed; everything else comes from ItemInfo.
 */
package com.welrovan.smart.android;

import android.content.ComponentName;

/** An item picked from the widgets/shortcuts list before it has a place on the workspace. */
class PendingAddItemInfo extends ItemInfo {
    ComponentName componentName;
}
