package com.fenbevan.getapp.utils;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public class BitmapUtils {

    /**
     * Decodes an image resource with its longer side capped at sizeDp density-independent
     * pixels; a smaller image keeps its size.
     */
    public static Bitmap getScaledBitmap(Resources resources, int resId, int sizeDp) {
        return AppUtils.scaleToMaxSide(BitmapFactory.decodeResource(resources, resId),
                Math.round(sizeDp * resources.getDisplayMetrics().density));
    }
}
