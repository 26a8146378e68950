/*
 * Blurs bitmaps with RenderScript's intrinsic blur, either in place at full size or into a new
 * downscaled copy wrapped as a drawable. Both methods create a RenderScript context, two
 * allocations and the blur script, run the blur once, and then destroy all four in a finally
 * block. Failures are printed and swallowed rather than thrown, so callers get an unblurred bitmap
 * from blur and possibly null from toBlurDrawable.
 */
package com.welrovan.smart.android.core.blur;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RSRuntimeException;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;

public class BlurKit {

    /**
     * Writes the blurred pixels back into originalBitmap and returns that same object.
     * ScriptIntrinsicBlur takes radii above 0 up to 25. Other values make setRadius throw an
     * RSRuntimeException subclass, which the catch absorbs, so the bitmap comes back unchanged.
     */
    public static Bitmap blur(Context context, Bitmap originalBitmap, int radius) {
        RenderScript renderScript = null;
        Allocation inAlloc = null;
        Allocation outAlloc = null;
        ScriptIntrinsicBlur blurScript = null;
        
        try {
            renderScript = RenderScript.create(context.getApplicationContext());
            renderScript.setMessageHandler(new RenderScript.RSMessageHandler());
            
            inAlloc = Allocation.createFromBitmap(renderScript, originalBitmap, 
                Allocation.MipmapControl.MIPMAP_NONE, Allocation.USAGE_SCRIPT);
            // Copying the input's type gives the output the bitmap's exact size and format, so the
            // final copyTo fits.
            outAlloc = Allocation.createTyped(renderScript, inAlloc.getType());
            blurScript = ScriptIntrinsicBlur.create(renderScript, Element.U8_4(renderScript));
            
            blurScript.setInput(inAlloc);
            blurScript.setRadius(radius);
            blurScript.forEach(outAlloc);
            outAlloc.copyTo(originalBitmap);
            
        } catch (RSRuntimeException e) {
            e.printStackTrace();
        } finally {
            // 确保资源被释放
            try {
                if (blurScript != null) {
                    blurScript.destroy();
                }
                if (inAlloc != null) {
                    inAlloc.destroy();
                }
                if (outAlloc != null) {
                    outAlloc.destroy();
                }
                if (renderScript != null) {
                    renderScript.destroy();
                }
            } catch (Exception e) {
                // 忽略清理过程中的异常
            }
        }
        
        return originalBitmap;
    }

    /**
     * Leaves originalBitmap untouched and blurs a mutable ARGB_8888 copy scaled to 40% per side,
     * so 1000x500 becomes 400x200. Shown at the source's size, the blur spreads 2.5 times wider.
     */
    public static Drawable toBlurDrawable(Context context, Bitmap originalBitmap, int radius) {
        Bitmap outBitmap = null;
        RenderScript renderScript = null;
        Allocation inAlloc = null;
        Allocation outAlloc = null;
        ScriptIntrinsicBlur blurScript = null;
        
        try {
            int width = originalBitmap.getWidth();
            int height = originalBitmap.getHeight();

            // Rounding can give zero: a 1 px side becomes round(0.4) = 0. createScaledBitmap then
            // throws, and null is returned because outBitmap was never made.
            int scaledWidth = Math.round(width * 0.4F);
            int scaledHeight = Math.round(height * 0.4F);
            
            Bitmap inBitmap = originalBitmap.copy(Bitmap.Config.ARGB_8888, true);
            inBitmap = Bitmap.createScaledBitmap(inBitmap, scaledWidth, scaledHeight, false);

            renderScript = RenderScript.create(context.getApplicationContext());
            outBitmap = Bitmap.createBitmap(scaledWidth, scaledHeight, Bitmap.Config.ARGB_8888);
            blurScript = ScriptIntrinsicBlur.create(renderScript, Element.U8_4(renderScript));
            inAlloc = Allocation.createFromBitmap(renderScript, inBitmap);
            outAlloc = Allocation.createFromBitmap(renderScript, outBitmap);
            blurScript.setRadius(radius);
            blurScript.setInput(inAlloc);
            blurScript.forEach(outAlloc);
            outAlloc.copyTo(outBitmap);
            inBitmap.recycle();
            
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // 确保资源被正确释放
            try {
                if (blurScript != null) {
                    blurScript.destroy();
                }
                if (inAlloc != null) {
                    inAlloc.destroy();
                }
                if (outAlloc != null) {
                    outAlloc.destroy();
                }
                if (renderScript != null) {
                    renderScript.destroy();
                }
            } catch (Exception e) {
                // 忽略清理过程中的异常
            }
        }
        
        // A failure after outBitmap exists still yields a drawable, holding a possibly unblurred
        // bitmap.
        if (outBitmap != null) {
            return new BitmapDrawable(context.getResources(), outBitmap);
        } else {
            return null;
        }
    }
}
