package com.welrovan.smart.android.models;

import android.content.ComponentName;

import com.welrovan.smart.android.ItemInfo;

/** Picks items by their component; parent is the folder holding the item, or null. */
public interface ItemInfoFilter {
    boolean filterItem(ItemInfo parent, ItemInfo info, ComponentName cn);
}
