/*
 * Implements a touch drawing layer whose settings screens push in through setters: edit mode,
 * tool, colour, zoom, video size and playback positions. onTouchEvent turns a one-finger gesture
 * into a shape in progress held in view pixels. finishShape then converts that shape to points
 * relative to contentRect, appends it and reports the whole list. Multi-finger gestures go to a
 * ZoomableLayout found through the resolver. onDraw and getBitmap share drawShapes, so screen and
 * bitmap use the same geometry; only onDraw adds the shape in progress and an unfinished angle.
 */
package com.velnevo.video_analysis_tool.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.velnevo.video_analysis_tool.annotations.AnnotationPoint;
import com.velnevo.video_analysis_tool.annotations.AnnotationShapeV2;
import com.velnevo.video_analysis_tool.annotations.AnnotationShapeV2KtKt;
import com.velnevo.video_analysis_tool.annotations.AnnotationTool;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

/**
 * The drawing layer over a video. While editing, touches draw the current {@link DrawingTool} in
 * the current colour; each finished shape is reported through the shapes callback as the whole set
 * of {@link AnnotationShapeV2}. Points are stored relative to the shown video rect (0..1 on each
 * axis; the whole view while the video size is unknown), so shapes stay on the video when the view
 * changes size. A TIMER shows the video time elapsed since it was placed; an ANGLE is drawn in two
 * strokes, the first arm from the vertex and then the second arm, and shows its angle in degrees.
 */
public class DrawingView extends View {
    /**
     * These are the stroke width and label size before zoom. Drags shorter than MIN_STROKE_DP are
     * dropped, except for timers and an angle's second arm.
     */
    private static final float STROKE_DP = 3f;
    private static final float TEXT_SP = 16f;
    private static final float MIN_STROKE_DP = 4f;

    private final List<AnnotationShapeV2> shapes = new ArrayList<>();
    private boolean editing = false;
    private DrawingTool tool = DrawingTool.STRAIGHT_LINE;
    private int color = Color.WHITE;
    /**
     * currentVideoPosition is where new primary timers start and the fallback clock for primary
     * timers. The two nullable positions stay null until an update method sets them.
     */
    private long currentVideoPosition = 0L;
    private Long primaryTimerPosition = null;
    private Long secondaryTimerPosition = null;
    /**
     * zoomScale is kept above zero because newShape divides by it. A video content size of zero or
     * less means the size is unknown.
     */
    private float zoomScale = 1f;
    private float videoContentWidth = 0f;
    private float videoContentHeight = 0f;

    private Function1<? super List<AnnotationShapeV2>, Unit> onShapesChanged;
    private Function0<Unit> onDrawingStarted;
    private Function2<? super Float, ? super Float, Boolean> videoOwnershipDetector;
    private Function2<? super Float, ? super Float, ? extends ZoomableLayout> zoomTargetResolver;

    // The shape being drawn (view pixels) and an angle waiting for its second arm.
    private DrawingTool activeTool;
    /**
     * These hold the current gesture's start and end in view pixels. activePoints keeps every
     * sampled point for the freehand tools.
     */
    private float startX, startY, endX, endY;
    private final List<float[]> activePoints = new ArrayList<>();
    /**
     * pendingAngle holds an angle's first arm until its second stroke. drawingSecondArm is fixed
     * at touch down when that stroke begins. forwardTarget is set while a multi-touch gesture is
     * being passed to a zoom layout.
     */
    private AnnotationShapeV2 pendingAngle;
    private boolean drawingSecondArm;
    private ZoomableLayout forwardTarget;

    /**
     * The paints are shared by all shapes, so drawShape sets colour, width and text size each time
     * before drawing.
     */
    private final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint labelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public DrawingView(Context context) {
        this(context, null);
    }

    public DrawingView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DrawingView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeCap(Paint.Cap.ROUND);
        strokePaint.setStrokeJoin(Paint.Join.ROUND);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setFakeBoldText(true);
        // The label background is black at alpha 0x99, about 60% opaque.
        labelPaint.setColor(0x99000000);
    }

    // --- State set by the screens ---

    public boolean isEditing() {
        return editing;
    }

    /** Leaving edit mode drops an unfinished shape. */
    public void setEditing(boolean editing) {
        this.editing = editing;
        // cancelActive clears only the stroke in progress. A waiting first arm of an angle stays
        // until undo, setShapes or a tool change.
        if (!editing) cancelActive();
    }

    public DrawingTool getTool() {
        return tool;
    }

    public void setTool(DrawingTool tool) {
        // Switching to any other tool drops a half-made angle, so the next ANGLE stroke starts a
        // new one.
        if (tool != DrawingTool.ANGLE) pendingAngle = null;
        this.tool = tool;
        invalidate();
    }

    public DrawingTool getCurrentTool() {
        return tool;
    }

    public void setCurrentTool(DrawingTool tool) {
        setTool(tool);
    }

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        // The colour affects only shapes made after this call; stored shapes keep their own colour
        // string.
        this.color = color;
    }

    public long getCurrentVideoPosition() {
        return currentVideoPosition;
    }

    /** The video time a new timer starts from. */
    public void setCurrentVideoPosition(long positionMs) {
        currentVideoPosition = positionMs;
    }

    public float getZoomScale() {
        return zoomScale;
    }

    /** The zoom the view is shown at: new strokes and text are drawn thinner so they look the same on screen. */
    public void setZoomScale(float scale) {
        // A zero or negative scale falls back to 1.
        zoomScale = scale > 0f ? scale : 1f;
    }

    public Function2<? super Float, ? super Float, ? extends ZoomableLayout> getZoomTargetResolver() {
        return zoomTargetResolver;
    }

    /** Finds the zoom layer under a screen point: a pinch on this view zooms that layer. */
    public void setZoomTargetResolver(Function2<? super Float, ? super Float, ? extends ZoomableLayout> resolver) {
        zoomTargetResolver = resolver;
    }

    public void setVideoContentSize(float width, float height) {
        // A zero or negative size makes contentRect use the whole view.
        videoContentWidth = width;
        videoContentHeight = height;
        invalidate();
    }

    /** Decides for a touch point (view pixels) whether a timer placed there follows the primary video. */
    public void setVideoOwnershipDetector(Function2<? super Float, ? super Float, Boolean> detector) {
        videoOwnershipDetector = detector;
    }

    public void setOnShapesChanged(Function1<? super List<AnnotationShapeV2>, Unit> listener) {
        onShapesChanged = listener;
    }

    public void setOnDrawingStarted(Function0<Unit> listener) {
        onDrawingStarted = listener;
    }

    /** Replaces the shown shapes (null clears them); reports nothing. */
    public void setShapes(List<AnnotationShapeV2> newShapes) {
        shapes.clear();
        if (newShapes != null) shapes.addAll(newShapes);
        // Any unfinished angle and stroke are dropped too, since they belonged to the old set.
        pendingAngle = null;
        cancelActive();
        invalidate();
    }

    public List<AnnotationShapeV2> getShapes() {
        // This returns a copy wrapped as unmodifiable, so callers cannot change the list this view
        // draws from. Later edits here do not change a list already handed out.
        return Collections.unmodifiableList(new ArrayList<>(shapes));
    }

    /** Timers follow this position. */
    public void updateTimerText(long positionMs) {
        // Only primary timers move here; secondary timers keep their last position.
        primaryTimerPosition = positionMs;
        invalidate();
    }

    /** Timers of each video follow its position; a null position leaves those timers as they are. */
    public void updateTimersForVideos(Long primaryVideoPosition, Long secondaryVideoPosition) {
        if (primaryVideoPosition != null) primaryTimerPosition = primaryVideoPosition;
        if (secondaryVideoPosition != null) secondaryTimerPosition = secondaryVideoPosition;
        invalidate();
    }

    /** Removes the last shape (or the unfinished angle). */
    public void undo() {
        // An unfinished angle is removed first. It was never in shapes, so nothing is reported.
        if (pendingAngle != null) {
            pendingAngle = null;
            invalidate();
            return;
        }
        // With no shapes there is nothing to remove and no callback.
        if (shapes.isEmpty()) return;
        shapes.remove(shapes.size() - 1);
        invalidate();
        notifyShapesChanged();
    }

    public void undoAll() {
        pendingAngle = null;
        cancelActive();
        // With nothing stored the listener is not called, though the pending angle and the stroke
        // are still cleared.
        if (shapes.isEmpty()) {
            invalidate();
            return;
        }
        shapes.clear();
        invalidate();
        notifyShapesChanged();
    }

    /** The drawing alone on a transparent bitmap of this view's size; the caller recycles it. */
    public Bitmap getBitmap() {
        // Math.max(1, ...) stops createBitmap from failing on a view not yet laid out and gives a
        // 1 × 1 bitmap instead.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, getWidth()), Math.max(1, getHeight()), Bitmap.Config.ARGB_8888);
        // Only stored shapes go into the bitmap, never a stroke in progress or a pending angle.
        drawShapes(new Canvas(bitmap));
        return bitmap;
    }

    // --- Touch ---

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Outside edit mode the view returns false, so touches go to the views beneath it.
        if (!editing) return false;
        // A second finger cancels the stroke. The rest of that gesture keeps going to the zoom
        // target until it ends, even after only one finger remains.
        if (event.getPointerCount() > 1 || forwardTarget != null) {
            cancelActive();
            return forwardToZoomTarget(event);
        }
        float x = event.getX();
        float y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // This fires at every touch down, before it is known whether the stroke will be
                // long enough to keep.
                if (onDrawingStarted != null) onDrawingStarted.invoke();
                // The tool is fixed for the whole gesture, so setTool during a stroke does not
                // change what is being drawn.
                activeTool = tool;
                // The stroke counts as an angle's second arm only if a first arm is waiting.
                drawingSecondArm = tool == DrawingTool.ANGLE && pendingAngle != null;
                startX = endX = x;
                startY = endY = y;
                activePoints.clear();
                activePoints.add(new float[]{x, y});
                invalidate();
                return true;
            case MotionEvent.ACTION_MOVE:
                // A stroke cancelled during the gesture ignores its remaining moves and its up.
                if (activeTool == null) return true;
                endX = x;
                endY = y;
                activePoints.add(new float[]{x, y});
                invalidate();
                return true;
            case MotionEvent.ACTION_UP:
                if (activeTool == null) return true;
                endX = x;
                endY = y;
                activePoints.add(new float[]{x, y});
                finishShape();
                return true;
            case MotionEvent.ACTION_CANCEL:
                // The system cancelled the gesture, so the stroke is dropped with nothing
                // reported.
                cancelActive();
                return true;
            default:
                return true;
        }
    }

    private boolean forwardToZoomTarget(MotionEvent event) {
        // With no resolver, multi-touch events are consumed and dropped.
        if (zoomTargetResolver == null) return true;
        int action = event.getActionMasked();
        if (forwardTarget == null) {
            int[] here = new int[2];
            getLocationOnScreen(here);
            // The target is looked up from the first pointer's screen position. If none is found,
            // the event is consumed and the lookup runs again on the next event.
            forwardTarget = zoomTargetResolver.invoke(here[0] + event.getX(0), here[1] + event.getY(0));
            if (forwardTarget == null) return true;
        }
        int[] from = new int[2];
        int[] to = new int[2];
        getLocationOnScreen(from);
        forwardTarget.getLocationOnScreen(to);
        MotionEvent copy = MotionEvent.obtain(event);
        // The copy is shifted by the offset between the two views on screen, so the target gets
        // coordinates in its own frame. For example, with this view at (0, 100) and the target at
        // (0, 0), 100 is added to each y.
        copy.offsetLocation(from[0] - to[0], from[1] - to[1]);
        forwardTarget.handleZoomTouch(copy);
        // Only the copy is recycled; the original event still belongs to the caller.
        copy.recycle();
        // UP or CANCEL ends forwarding, so the next gesture draws again.
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) forwardTarget = null;
        return true;
    }

    private void cancelActive() {
        activeTool = null;
        activePoints.clear();
        invalidate();
    }

    private void finishShape() {
        DrawingTool drawn = activeTool;
        activeTool = null;
        // The shortest kept drag in pixels is 4 dp times density, for example 12 px at density 3.
        // It is measured straight from start to end, not along the path.
        float minLength = MIN_STROKE_DP * getResources().getDisplayMetrics().density;
        boolean tooShort = Math.hypot(endX - startX, endY - startY) < minLength;
        AnnotationShapeV2 shape = null;
        if (drawn == DrawingTool.TIMER) {
            // With no detector, a timer follows the primary video.
            boolean primary = videoOwnershipDetector == null || videoOwnershipDetector.invoke(endX, endY);
            // A timer starts from currentVideoPosition unless it belongs to the secondary video
            // and a secondary position has been pushed. For example, with the secondary video at
            // 8000 ms the reference is 8000, so the label reads 0.00 until that video moves.
            long reference = primary || secondaryTimerPosition == null ? currentVideoPosition : secondaryTimerPosition;
            // A timer is a single point, with start and end both at the lift position. Its length
            // is not checked, so a tap places it.
            shape = newShape(drawn, endX, endY, endX, endY, null, null, (double) reference, primary);
        } else if (drawn == DrawingTool.ANGLE && drawingSecondArm && pendingAngle != null) {
            // The second arm's end becomes the extra point on a copy that keeps the first arm's
            // id. Its length is not checked, so even a tap completes the angle.
            shape = copyWithExtraPoint(pendingAngle, toPoint(endX, endY));
            pendingAngle = null;
        } else if (!tooShort) {
            if (drawn == DrawingTool.ANGLE) {
                // A first arm is kept in pendingAngle, not in shapes, and is not reported until a
                // second arm completes it.
                pendingAngle = newShape(drawn, startX, startY, endX, endY, null, null, null, null);
            } else if (drawn == DrawingTool.FREE_LINE || drawn == DrawingTool.FREE_DRAW_ARROW) {
                List<AnnotationPoint> points = new ArrayList<>();
                // Every sampled point, from down to up, is stored relative to the video rect.
                for (float[] p : activePoints) points.add(toPoint(p[0], p[1]));
                shape = newShape(drawn, startX, startY, endX, endY, points, null, null, null);
            } else {
                shape = newShape(drawn, startX, startY, endX, endY, null, null, null, null);
            }
        }
        activePoints.clear();
        // A too-short stroke or a first arm adds nothing and reports nothing.
        if (shape != null) {
            shapes.add(shape);
            notifyShapesChanged();
        }
        invalidate();
    }

    private AnnotationShapeV2 newShape(DrawingTool drawn, float sx, float sy, float ex, float ey,
                                       List<AnnotationPoint> points, AnnotationPoint extra,
                                       Double referenceTime, Boolean connectedToPrimary) {
        // Width and text scale are divided by zoom, so a shape looks the same size on screen at
        // any zoom. For example, 3 dp at density 2 stores 6 px at zoom 1 and 3 px at zoom 2.
        float density = getResources().getDisplayMetrics().density;
        // "#%08X" writes the ARGB int as eight hex digits. For example, Color.WHITE gives
        // "#FFFFFFFF", which Color.parseColor reads back in drawShape.
        return new AnnotationShapeV2(
                UUID.randomUUID().toString(),
                AnnotationShapeV2KtKt.toAnnotationTool(drawn),
                String.format(Locale.US, "#%08X", color),
                STROKE_DP * density / zoomScale,
                toPoint(sx, sy),
                toPoint(ex, ey),
                points,
                extra,
                referenceTime,
                connectedToPrimary,
                (double) (1f / zoomScale));
    }

    private static AnnotationShapeV2 copyWithExtraPoint(AnnotationShapeV2 s, AnnotationPoint extra) {
        // The shape is rebuilt with every field kept except the extra point.
        return new AnnotationShapeV2(s.getId(), s.getTool(), s.getColor(), s.getStrokeWidth(), s.getStart(),
                s.getEnd(), s.getPoints(), extra, s.getReferenceTime(), s.getConnectedToPrimary(), s.getTextScale());
    }

    private void notifyShapesChanged() {
        // Listeners get the same kind of copy that getShapes returns.
        if (onShapesChanged != null) onShapesChanged.invoke(getShapes());
    }

    // --- Coordinates ---

    /** The rect the video is shown in: its size fitted and centred in this view, or the whole view. */
    private RectF contentRect() {
        float w = getWidth();
        float h = getHeight();
        // An unknown video size or an unlaid view falls back to the whole view, at least 1 × 1, so
        // toPoint never divides by zero.
        if (videoContentWidth <= 0f || videoContentHeight <= 0f || w <= 0f || h <= 0f) {
            return new RectF(0f, 0f, Math.max(w, 1f), Math.max(h, 1f));
        }
        // This scales the video to fit inside the view. For example, a 1920×1080 video in a
        // 1000×1000 view gives fit ≈ 0.5208 and content 1000×562.5. Left is then 0 and top is
        // (1000 − 562.5)/2 = 218.75.
        float fit = Math.min(w / videoContentWidth, h / videoContentHeight);
        float cw = videoContentWidth * fit;
        float ch = videoContentHeight * fit;
        float left = (w - cw) / 2f;
        float top = (h - ch) / 2f;
        return new RectF(left, top, left + cw, top + ch);
    }

    private AnnotationPoint toPoint(float x, float y) {
        RectF r = contentRect();
        // Points in the bars outside the video rect become values below 0 or above 1 and are kept
        // as is.
        return new AnnotationPoint((x - r.left) / r.width(), (y - r.top) / r.height());
    }

    private static float px(AnnotationPoint p, RectF r) {
        // px and py undo toPoint against the current rect, so stored shapes follow the video when
        // the view resizes.
        return (float) (r.left + p.getX() * r.width());
    }

    private static float py(AnnotationPoint p, RectF r) {
        return (float) (r.top + p.getY() * r.height());
    }

    // --- Drawing ---

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Stored shapes are drawn first, then the stroke in progress on top.
        drawShapes(canvas);
        if (activeTool != null && !activePoints.isEmpty()) {
            if (activeTool == DrawingTool.ANGLE && drawingSecondArm && pendingAngle != null) {
                // While the second arm is drawn, the first arm plus the moving end forms the whole
                // preview. Returning here keeps the pending angle from being drawn twice.
                drawShape(canvas, copyWithExtraPoint(pendingAngle, toPoint(endX, endY)));
                return;
            }
            // A timer has no preview while the finger is down; it appears only on lift.
            if (activeTool == DrawingTool.TIMER) return;
            List<AnnotationPoint> points = null;
            if (activeTool == DrawingTool.FREE_LINE || activeTool == DrawingTool.FREE_DRAW_ARROW) {
                points = new ArrayList<>();
                for (float[] p : activePoints) points.add(toPoint(p[0], p[1]));
            }
            // The preview is built like a real shape, with a fresh id on each draw, but it is
            // never stored.
            drawShape(canvas, newShape(activeTool, startX, startY, endX, endY, points, null, null, null));
        }
        // The unfinished angle shows on screen only, not in getBitmap().
        if (pendingAngle != null && (activeTool == null || !drawingSecondArm)) drawShape(canvas, pendingAngle);
    }

    private void drawShapes(Canvas canvas) {
        for (AnnotationShapeV2 shape : shapes) drawShape(canvas, shape);
    }

    private void drawShape(Canvas canvas, AnnotationShapeV2 shape) {
        RectF r = contentRect();
        int shapeColor;
        try {
            // A colour string that Color.parseColor cannot read is drawn white.
            shapeColor = Color.parseColor(shape.getColor());
        } catch (IllegalArgumentException e) {
            shapeColor = Color.WHITE;
        }
        strokePaint.setColor(shapeColor);
        strokePaint.setStrokeWidth((float) shape.getStrokeWidth());
        float sx = px(shape.getStart(), r), sy = py(shape.getStart(), r);
        float ex = px(shape.getEnd(), r), ey = py(shape.getEnd(), r);
        float textScale = shape.getTextScale() == null ? 1f : shape.getTextScale().floatValue();
        // A missing text scale counts as 1. scaledDensity makes labels follow the user's font size
        // setting.
        textPaint.setTextSize(TEXT_SP * getResources().getDisplayMetrics().scaledDensity * textScale);
        // Shapes are matched on their AnnotationTool; any other tool value draws nothing.
        switch (shape.getTool()) {
            case AnnotationTool.LINE:
                canvas.drawLine(sx, sy, ex, ey, strokePaint);
                break;
            case AnnotationTool.RECT:
                // min and max put the corners in order, so a drag in any direction draws the same
                // rectangle.
                canvas.drawRect(Math.min(sx, ex), Math.min(sy, ey), Math.max(sx, ex), Math.max(sy, ey), strokePaint);
                break;
            case AnnotationTool.ELLIPSE:
                canvas.drawOval(new RectF(Math.min(sx, ex), Math.min(sy, ey), Math.max(sx, ex), Math.max(sy, ey)), strokePaint);
                break;
            case AnnotationTool.ARROW:
                canvas.drawLine(sx, sy, ex, ey, strokePaint);
                drawArrowHead(canvas, sx, sy, ex, ey, (float) shape.getStrokeWidth());
                break;
            case AnnotationTool.FREEHAND:
            case AnnotationTool.FREEHAND_ARROW: {
                List<AnnotationPoint> points = shape.getPoints();
                if (points == null || points.isEmpty()) break;
                Path path = new Path();
                path.moveTo(px(points.get(0), r), py(points.get(0), r));
                for (int i = 1; i < points.size(); i++) path.lineTo(px(points.get(i), r), py(points.get(i), r));
                canvas.drawPath(path, strokePaint);
                // The head points from three points before the last, or from the first for short
                // paths, to the last point. For example, 10 points aim from index 6 to index 9.
                if (AnnotationTool.FREEHAND_ARROW.equals(shape.getTool()) && points.size() > 1) {
                    AnnotationPoint last = points.get(points.size() - 1);
                    AnnotationPoint before = points.get(Math.max(0, points.size() - 4));
                    drawArrowHead(canvas, px(before, r), py(before, r), px(last, r), py(last, r),
                            (float) shape.getStrokeWidth());
                }
                break;
            }
            case AnnotationTool.ANGLE: {
                canvas.drawLine(sx, sy, ex, ey, strokePaint);
                AnnotationPoint extra = shape.getExtraPoint();
                if (extra == null) break;
                float xx = px(extra, r), xy = py(extra, r);
                // The first arm runs from start to end and the second from start to extra, so
                // start is the vertex.
                canvas.drawLine(sx, sy, xx, xy, strokePaint);
                double degrees = angleDegrees(sx, sy, ex, ey, xx, xy);
                // The label sits one text height above the vertex and is rounded to whole degrees,
                // so 89.6 shows "90°".
                drawLabel(canvas, String.format(Locale.US, "%.0f°", degrees), sx, sy - textPaint.getTextSize(), shapeColor);
                break;
            }
            case AnnotationTool.STOPWATCH: {
                // A null link counts as primary.
                boolean primary = shape.getConnectedToPrimary() == null || shape.getConnectedToPrimary();
                Long position = primary ? primaryTimerPosition : secondaryTimerPosition;
                // When no position has been pushed, primary timers use currentVideoPosition and
                // secondary timers use 0.
                long now = position != null ? position : (primary ? currentVideoPosition : 0L);
                long reference = shape.getReferenceTime() == null ? 0L : shape.getReferenceTime().longValue();
                // For example, now 5000 and reference 3760 give 1240 ms, shown as "1.24".
                drawLabel(canvas, formatElapsed(now - reference), sx, sy, shapeColor);
                break;
            }
            default:
                break;
        }
    }

    private void drawLabel(Canvas canvas, String text, float x, float y, int textColor) {
        float width = textPaint.measureText(text);
        float size = textPaint.getTextSize();
        // The padding is 30% of the text size. The box runs from one text size above the baseline
        // to one pad below it, centred on x.
        float pad = size * 0.3f;
        canvas.drawRoundRect(new RectF(x - width / 2f - pad, y - size, x + width / 2f + pad, y + pad),
                pad, pad, labelPaint);
        textPaint.setColor(textColor);
        canvas.drawText(text, x, y, textPaint);
    }

    private void drawArrowHead(Canvas canvas, float fromX, float fromY, float toX, float toY, float strokeWidth) {
        double angle = Math.atan2(toY - fromY, toX - fromX);
        // Each barb leaves the tip at ±150° from the shaft direction, which puts it 30° off the
        // shaft pointing back. The barb length is five stroke widths but at least 12 px, so a 3 px
        // stroke gives 15 px.
        float length = Math.max(strokeWidth * 5f, 12f);
        for (double side : new double[]{Math.PI * 5 / 6, -Math.PI * 5 / 6}) {
            canvas.drawLine(toX, toY, (float) (toX + length * Math.cos(angle + side)),
                    (float) (toY + length * Math.sin(angle + side)), strokePaint);
        }
    }

    /** The angle at vertex (vx, vy) between the arms to (ax, ay) and (bx, by), 0..180. */
    public static double angleDegrees(float vx, float vy, float ax, float ay, float bx, float by) {
        double a = Math.atan2(ay - vy, ax - vx);
        double b = Math.atan2(by - vy, bx - vx);
        // The difference of the two directions is folded into 0..180. For example, arms at 10° and
        // 350° give |−340| = 340, so the result is 360 − 340 = 20.
        double degrees = Math.abs(Math.toDegrees(a - b)) % 360.0;
        return degrees > 180.0 ? 360.0 - degrees : degrees;
    }

    /** Elapsed video time as s.cc, with a minus sign before the timer's start: 1_234 gives "1.23". */
    public static String formatElapsed(long elapsedMs) {
        String sign = elapsedMs < 0 ? "-" : "";
        long abs = Math.abs(elapsedMs);
        // Hundredths are truncated, not rounded, so 1_239 gives "1.23" and −1_500 gives "-1.50".
        return String.format(Locale.US, "%s%d.%02d", sign, abs / 1000, (abs % 1000) / 10);
    }
}
