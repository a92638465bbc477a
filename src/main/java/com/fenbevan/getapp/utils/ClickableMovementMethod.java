/*
 * Lets ClickableSpans in a TextView respond to touch while keeping ArrowKeyMovementMethod
 * behaviour everywhere else. On press it selects the text of the span under the finger, and on
 * release it runs that span's onClick. Touches that hit no span go to the superclass. One instance
 * is created on first request and then shared.
 */
package com.fenbevan.getapp.utils;

import android.text.Layout;
import android.text.Selection;
import android.text.Spannable;
import android.text.method.ArrowKeyMovementMethod;
import android.text.method.MovementMethod;
import android.text.style.ClickableSpan;
import android.view.MotionEvent;
import android.widget.TextView;

public class ClickableMovementMethod extends ArrowKeyMovementMethod {
    private static ClickableMovementMethod instance;

    public static MovementMethod getSharedInstance() {
        if (instance == null) {
            instance = new ClickableMovementMethod();
        }
        return instance;
    }

    @Override
    public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
        int action = event.getAction();
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_DOWN) {
            // Event coordinates are relative to the view, so removing padding and adding scroll
            // converts them into layout coordinates. For example, a tap at y=40 with top padding
            // 10 and scrollY 100 looks up layout y=130.
            int x = (int) event.getX(); int y = (int) event.getY();
            x -= widget.getTotalPaddingLeft(); y -= widget.getTotalPaddingTop();
            x += widget.getScrollX(); y += widget.getScrollY();
            Layout layout = widget.getLayout();
            int line = layout.getLineForVertical(y); int off = layout.getOffsetForHorizontal(line, x);
            // When several spans cover the offset, only the first is used.
            ClickableSpan[] span = buffer.getSpans(off, off, ClickableSpan.class);
            if (span.length != 0) {
                if (action == MotionEvent.ACTION_UP) {
                    span[0].onClick(widget);
                } else if (action == MotionEvent.ACTION_DOWN) {
                    Selection.setSelection(buffer,
                            buffer.getSpanStart(span[0]),
                            buffer.getSpanEnd(span[0]));
                }
                // Returning true consumes the event, so the superclass does not also move the
                // cursor.
                return true;
            }
        }
        return super.onTouchEvent(widget, buffer, event);
    }
}
