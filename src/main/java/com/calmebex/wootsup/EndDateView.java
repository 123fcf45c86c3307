/*
 * Displays a countdown such as "Ends 2d 3h 15m" followed by the end time, and keeps it current by
 * redrawing at each minute boundary through the view's Handler. setEndDate stores the target time,
 * and updateText formats it and schedules the next tick. Detaching, hiding or losing window focus
 * cancels the pending tick, and the opposite events redraw and restart it.
 */
package com.calmebex.wootsup;

import android.content.Context;
import android.os.Handler;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;
import android.view.View;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 *
 * a simple implementation of a end date display text view
 */
public class EndDateView extends AppCompatTextView
{
    /**
     * Unit sizes in milliseconds. The largest, a day, is 86,400,000 and fits in an int, and
     * arithmetic with the long remainders is done in long.
     */
    private final int msPerSecond = 1000;
    private final int msPerMinute = msPerSecond * 60;
    private final int msPerHour = msPerMinute * 60;
    private final int msPerDay = msPerHour * 24;

    /**
     * End instant in epoch milliseconds; zero or negative means there is no end date, which clears
     * the text.
     */
    private long endTime;
    private Runnable tickRunnable;

    public EndDateView(Context context) {
        super(context);
    }

    public EndDateView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EndDateView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    void setEndDate(long endTime) {
        this.endTime = endTime;
        updateText();
    }

    private void updateText() {
        String endText = "";

        if (endTime > 0) {
            // Past the end time, every unit goes negative and prints as a negative number.
            long endRem = endTime - System.currentTimeMillis();
            // For 90,061,000 ms left, days is 1, the remainder 3,661,000 gives 1 hour, and the
            // remaining 61,000 gives 1 minute, so the text is "Ends 1d 1h 1m". Zero days or hours
            // are left out, minutes always print, and seconds are dropped.
            long days = endRem / msPerDay;
            long dayRem = endRem - (days * msPerDay);
            long hours = dayRem / msPerHour;
            long hourRem = dayRem - (hours * msPerHour);
            long minutes = hourRem / msPerMinute;

            endText = "Ends ";
            if (days != 0) {
                endText += days + "d ";
            }
            if (hours != 0) {
                endText += hours + "h ";
            }
            endText += minutes + "m";

            // no day formatting for ones this far away or more
            SimpleDateFormat endFormat = days < 7
                    ? new SimpleDateFormat(" (E h:mma)", Locale.US)
                    : new SimpleDateFormat(" (M/d/yy h:mma)", Locale.US);

            // The format uses the US locale and produces text such as " (Fri 3:05PM)" for an end
            // less than a week away.
            endText += endFormat.format(new Date(endTime));

            scheduleTick();
        } else {
            stopTicking();
        }
        setText(endText);
    }

    private void stopTicking() {
        // The reference is cleared only when a handler was available to remove it from.
        if (tickRunnable != null) {
            Handler handler = getHandler();
            if (handler != null) {
                handler.removeCallbacks(tickRunnable);
                tickRunnable = null;
            }
        }
    }

    private void scheduleTick() {
        stopTicking();

        long now = System.currentTimeMillis();
        // Computes the time until the next whole minute of the epoch clock: 42,500 ms into the
        // current minute gives a delay of 17,500 ms, so the text changes as the minutes roll over.
        long dayRem = now - ((now / msPerDay) * msPerDay);
        long hourRem = dayRem - ((dayRem / msPerHour) * msPerHour);
        long minuteRem = hourRem - ((hourRem / msPerMinute) * msPerMinute);
        long minuteNextMs = msPerMinute - minuteRem;
        if (minuteNextMs <= 0) {
            minuteNextMs = msPerMinute;
        }

        tickRunnable = new Runnable() {
            @Override
            public void run() {
                updateText();
            }
        };
        Handler handler = getHandler();
        if (handler != null) {
            // When getHandler() returns null, no tick is posted; onAttachedToWindow later calls
            // updateText, which schedules again.
            handler.postDelayed(tickRunnable, Math.min(minuteNextMs, msPerMinute));
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Cancels the pending tick before detaching, so no update is posted to a view that is no
        // longer in a window.
        stopTicking();
        super.onDetachedFromWindow();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        updateText();
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        if (visibility == View.VISIBLE) {
            updateText();
        } else {
            stopTicking();
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);
        if (hasWindowFocus) {
            updateText();
        } else {
            stopTicking();
        }
    }
}
