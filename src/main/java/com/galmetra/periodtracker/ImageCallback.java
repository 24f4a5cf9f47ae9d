/*
 * Callback that receives a loaded bitmap together with a string result key.
 */
package com.galmetra.periodtracker;

import android.graphics.Bitmap;

public interface ImageCallback {
    void onImageLoaded(Bitmap bitmap, String resultKey);
}
