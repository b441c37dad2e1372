package com.velnevo.video_analysis_tool.utils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.SeekBar;

import java.util.Locale;

/** A seek bar whose thumb is labelled with the position it stands for (m:ss.cc of a video in ms). */
public class TextThumbSeekBar extends SeekBar {
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Rect textBounds = new Rect();
    private String thumbText = "";

    public TextThumbSeekBar(Context context) {
        this(context, null);
    }

    public TextThumbSeekBar(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.seekBarStyle);
    }

    public TextThumbSeekBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        textPaint.setColor(Color.WHITE);
        textPaint.setTextSize(11f * getResources().getDisplayMetrics().scaledDensity);
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    public String getThumbText() {
        return thumbText;
    }

    /** Labels the thumb with [positionMs], clamped to [0, max]. */
    public void setThumbText(long positionMs, int max) {
        long clamped = Math.max(0L, Math.min(positionMs, Math.max(0, max)));
        thumbText = formatPosition(clamped);
        invalidate();
    }

    /** 83_450 ms gives "1:23.45". */
    public static String formatPosition(long positionMs) {
        long totalSeconds = positionMs / 1000;
        long hundredths = (positionMs % 1000) / 10;
        return String.format(Locale.US, "%d:%02d.%02d", totalSeconds / 60, totalSeconds % 60, hundredths);
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (thumbText.isEmpty() || getMax() <= 0) return;
        int available = getWidth() - getPaddingLeft() - getPaddingRight();
        float x = getPaddingLeft() + available * (getProgress() / (float) getMax());
        textPaint.getTextBounds(thumbText, 0, thumbText.length(), textBounds);
        float half = textBounds.width() / 2f;
        x = Math.max(half, Math.min(getWidth() - half, x));
        float y = getHeight() / 2f - textBounds.exactCenterY();
        canvas.drawText(thumbText, x, y, textPaint);
    }
}
