package com.fenbevan.CalendarViewer;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.fenbevan.getapp.R;

/**
 * The row of day labels above the week and month pagers, one per column from the week start.
 */
public class DayOfWeekLabelView extends View {

    private final Paint labelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int weekStart;

    public DayOfWeekLabelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        Resources res = context.getResources();
        labelPaint.setTextSize(res.getDimensionPixelSize(R.dimen.cv_day_of_week_text_size));
        labelPaint.setColor(res.getColor(R.color.calendar_text_title));
        labelPaint.setTextAlign(Paint.Align.CENTER);
    }

    /**
     * @param weekStart the first day of the week, as Calendar.SUNDAY to Calendar.SATURDAY
     */
    public void setWeekStart(int weekStart) {
        this.weekStart = weekStart;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float y = (getHeight() + labelPaint.getTextSize()) / 2;
        for (int i = 0; i < 7; i++) {
            // The same labels and order as BaseCalendarView.drawDayLabels.
            canvas.drawText(BaseCalendarView.DAY_LABELS[(i + weekStart) % 7], (2 * i + 1) * getWidth() / 14, y, labelPaint);
        }
    }
}
