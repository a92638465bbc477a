package com.fenbevan.getapp.utils.bitmap;

import android.graphics.BitmapFactory;

public class SampleSizeCalculator {

    /**
     * The largest power of two that, as inSampleSize, still decodes the image (its full size in
     * options.outWidth/outHeight) at least reqWidth x reqHeight. E.g. 4000x3000 for 900x600
     * gives 4, a 1000x750 decode.
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        int inSampleSize = 1;
        while (options.outWidth / (inSampleSize * 2) >= reqWidth
                && options.outHeight / (inSampleSize * 2) >= reqHeight) {
            inSampleSize *= 2;
        }
        return inSampleSize;
    }
}
