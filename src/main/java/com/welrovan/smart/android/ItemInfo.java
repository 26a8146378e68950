/*
 * Holds one workspace item's placement and type, and writes them into ContentValues for the
 * favorites table. Subclasses supply the intent. onAddToDatabase writes type, container, screen
 * and span. Cell coordinates go in separately through updateValuesWithCoordinates, which writes
 * the values passed in rather than the fields.
 */
package com.welrovan.smart.android;

import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;

/** One row of the favorites table: where an item sits (container, screen, cell, span) and what it is. */
public class ItemInfo {
    /**
     * Marks an id or container that has not been assigned yet; a new item starts with both set to
     * it.
     */
    public static final long NO_ID = -1;

    public long id = NO_ID;
    public int itemType;
    public long container = NO_ID;
    public long screenId = -1;
    public int cellX = -1;
    public int cellY = -1;
    public int spanX = 1;
    public int spanY = 1;
    public CharSequence title;
    public int[] dropPos = null;

    public Intent getIntent() {
        return null;
    }

    public void onAddToDatabase(ContentValues values) {
        values.put("itemType", itemType);
        values.put("container", container);
        values.put("screen", screenId);
        values.put("spanX", spanX);
        values.put("spanY", spanY);
    }

    public void updateValuesWithCoordinates(ContentValues values, int cellX, int cellY) {
        values.put("cellX", cellX);
        values.put("cellY", cellY);
    }

    /** Called when the item's view is taken off the screen. */
    public void unbind() {
    }

    static byte[] flattenBitmap(Bitmap bitmap) {
        // The stream is presized to the uncompressed ARGB size, four bytes per pixel, so a 48x48
        // icon reserves 9216 bytes. PNG is lossless, so the quality argument has no effect.
        ByteArrayOutputStream out = new ByteArrayOutputStream(bitmap.getWidth() * bitmap.getHeight() * 4);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "(id=" + id + " type=" + itemType + " container=" + container
                + " screen=" + screenId + " cell=" + cellX + "," + cellY + " span=" + spanX + "," + spanY
                + " title=" + title + ")";
    }
}
