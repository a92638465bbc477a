/*
 * An EditText that drops focus when the back key is released, handling it before the input method
 * sees it.
 */
package com.fenbevan.getapp.ui.settings;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.EditText;

public class CustomEditText extends EditText {

    Context context;

    public CustomEditText(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        this.context = context;
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {

            if (event.getAction() == KeyEvent.ACTION_UP) {

                clearFocus();
                // Returning false still lets the input method handle back and close the keyboard
                // after focus is cleared.
                return false;
            }
        }
        return super.onKeyPreIme(keyCode, event);
    }
}
