/*
 * Sends alpha and X-position calls to the ViewTransformAnimation wrapper when its legacyMode is
 * set, and otherwise straight to the View's own methods.
 */
package com.fenbevan.getapp.ui.event;

import android.view.View;

public class ViewHelper {

    public static void setAlpha(final View view, float alpha) {
        if (ViewTransformAnimation.legacyMode) {
            ViewTransformAnimation.forView(view).setAlpha(alpha);
        } else {
        	 view.setAlpha(alpha);
        }
    }

    public static float getX(final View view) {
        if (ViewTransformAnimation.legacyMode) {
            // In legacy mode X is the view's left edge plus its emulated translation.
            return ViewTransformAnimation.forView(view).getTranslationX();
        } else {
        	return view.getX();
        }
    }
    
}
