/*
 * Has no UI of its own: it reads the image on the IO executor, crops and writes it there, then
 * posts back to the main thread to set the result and finish. Any failure, including a missing
 * URI, an image that cannot be decoded or a write error, ends as RESULT_CANCELED.
 */
package com.welrovan.smart.android.blur;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;

import com.welrovan.smart.android.core.api.AppExecutors;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

/**
 * Makes the lock avatar from the picked image (intent data): the centre square, scaled to at most
 * 512 px, written to files/_avatar.png. RESULT_OK when written, RESULT_CANCELED otherwise.
 */
public class ProfileCropActivity extends Activity {
    static final int SIZE = 512;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Uri uri = getIntent().getData();
        final File out = new File(getFilesDir(), "_avatar.png");
        AppExecutors.INSTANCE.executeOnIoThread(() -> {
            // A null URI skips the crop entirely.
            boolean ok = uri != null && crop(uri, out);
            AppExecutors.INSTANCE.executeOnMainThread(() -> {
                setResult(ok ? RESULT_OK : RESULT_CANCELED);
                finish();
            });
        });
    }

    private boolean crop(Uri uri, File out) {
        try (InputStream in = getContentResolver().openInputStream(uri)) {
            Bitmap src = BitmapFactory.decodeStream(in);
            if (src == null) return false;
            int side = Math.min(src.getWidth(), src.getHeight());
            // Takes the centre square: a 3000×2000 image gives side 2000 starting at x 500, y 0,
            // which is then scaled down to 512×512.
            Bitmap square = Bitmap.createBitmap(src, (src.getWidth() - side) / 2, (src.getHeight() - side) / 2, side, side);
            // Squares of 512 or smaller keep their own size and are never enlarged.
            if (side > SIZE) square = Bitmap.createScaledBitmap(square, SIZE, SIZE, true);
            try (FileOutputStream fos = new FileOutputStream(out)) {
                // PNG ignores the quality value of 100; the result is whether compressing and
                // writing succeeded.
                return square.compress(Bitmap.CompressFormat.PNG, 100, fos);
            }
        } catch (Exception e) {
            return false;
        }
    }
}
