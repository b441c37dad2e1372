package com.velnevo.video_analysis_tool.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.FrameLayout;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/**
 * Pinch zoom and pan of its content (the children, drawn scaled about the top-left corner and
 * then panned): a content point p is shown at translate + scale * p. The scale stays between 1
 * and {@link #MAX_SCALE}; the pan never uncovers the layout. Two-finger gestures are taken from the
 * children; one finger pans while zoomed when no child took the touch.
 */
public class ZoomableLayout extends FrameLayout {
    public static final float MIN_SCALE = 1f;
    public static final float MAX_SCALE = 5f;

    private float scale = 1f;
    private float translateX = 0f;
    private float translateY = 0f;
    private boolean zoomingEnabled = true;
    private Function1<? super Float, Unit> onScaleChangeListener;

    private final ScaleGestureDetector scaleDetector;
    private float lastTouchX;
    private float lastTouchY;
    private int activePointerId = MotionEvent.INVALID_POINTER_ID;

    public ZoomableLayout(Context context) {
        this(context, null);
    }

    public ZoomableLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ZoomableLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                zoomBy(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                return true;
            }
        });
    }

    public float getScale() {
        return scale;
    }

    public float getTranslateX() {
        return translateX;
    }

    public float getTranslateY() {
        return translateY;
    }

    public boolean isZoomingEnabled() {
        return zoomingEnabled;
    }

    /** Turning zoom off also resets it to 1 with no pan. */
    public void setZoomingEnabled(boolean enabled) {
        zoomingEnabled = enabled;
        if (!enabled) resetZoom();
    }

    public Function1<? super Float, Unit> getOnScaleChangeListener() {
        return onScaleChangeListener;
    }

    public void setOnScaleChangeListener(Function1<? super Float, Unit> listener) {
        onScaleChangeListener = listener;
    }

    public void resetZoom() {
        boolean changed = scale != 1f;
        scale = 1f;
        translateX = 0f;
        translateY = 0f;
        applyTransform();
        if (changed) notifyScale();
    }

    /** Multiplies the scale by [factor] keeping the content point under ([focusX], [focusY]) in place. */
    public void zoomBy(float factor, float focusX, float focusY) {
        if (!zoomingEnabled) return;
        float newScale = Math.max(MIN_SCALE, Math.min(MAX_SCALE, scale * factor));
        if (newScale == scale) return;
        float ratio = newScale / scale;
        translateX = focusX - (focusX - translateX) * ratio;
        translateY = focusY - (focusY - translateY) * ratio;
        scale = newScale;
        clampPan();
        applyTransform();
        notifyScale();
    }

    /**
     * Runs a touch sequence given in this layout's coordinates through the zoom gestures; a view
     * lying over this layout (the compare stage) forwards its pinch here. Returns true when it was used.
     */
    public boolean handleZoomTouch(MotionEvent event) {
        if (!zoomingEnabled) return false;
        scaleDetector.onTouchEvent(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                activePointerId = event.getPointerId(0);
                lastTouchX = event.getX();
                lastTouchY = event.getY();
                break;
            case MotionEvent.ACTION_POINTER_UP: {
                int up = event.getActionIndex();
                if (event.getPointerId(up) == activePointerId) {
                    int next = up == 0 ? 1 : 0;
                    activePointerId = event.getPointerId(next);
                    lastTouchX = event.getX(next);
                    lastTouchY = event.getY(next);
                }
                break;
            }
            case MotionEvent.ACTION_MOVE: {
                int index = event.findPointerIndex(activePointerId);
                if (index < 0) {
                    activePointerId = event.getPointerId(0);
                    index = 0;
                    lastTouchX = event.getX(0);
                    lastTouchY = event.getY(0);
                }
                float x = event.getX(index);
                float y = event.getY(index);
                if (!scaleDetector.isInProgress() && scale > 1f) {
                    translateX += x - lastTouchX;
                    translateY += y - lastTouchY;
                    clampPan();
                    applyTransform();
                }
                lastTouchX = x;
                lastTouchY = y;
                break;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                activePointerId = MotionEvent.INVALID_POINTER_ID;
                break;
            default:
                break;
        }
        return true;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (zoomingEnabled && event.getPointerCount() > 1) {
            // The children lose the gesture (they get a cancel); the pinch is ours from here.
            handleZoomTouch(event);
            return true;
        }
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!handleZoomTouch(event)) return super.onTouchEvent(event);
        return true;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        clampPan();
        applyTransform();
    }

    private void clampPan() {
        float minX = getWidth() * (1f - scale);
        float minY = getHeight() * (1f - scale);
        translateX = Math.max(minX, Math.min(0f, translateX));
        translateY = Math.max(minY, Math.min(0f, translateY));
    }

    private void applyTransform() {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            // The pivot is the child's own origin, so its left/top offset is scaled too.
            child.setPivotX(-child.getLeft());
            child.setPivotY(-child.getTop());
            child.setScaleX(scale);
            child.setScaleY(scale);
            child.setTranslationX(translateX);
            child.setTranslationY(translateY);
        }
    }

    private void notifyScale() {
        if (onScaleChangeListener != null) onScaleChangeListener.invoke(scale);
    }
}
