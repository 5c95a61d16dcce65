/*
 * Darkens the whole view with one fill that leaves a hole where the focus shape sits, then
 * outlines that hole. Callers set a rectangle, padding and shape, and onDraw rebuilds the path
 * from them on each pass. getFocusRect widens the stored rectangle by the padding into one reused
 * RectF. The setters do not redraw, so a caller must invalidate afterwards, as HelpView does.
 */
package eu.dranotro.android.neutralizer.view.help;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;

import eu.dranotro.android.neutralizer.R;

public class FocusView extends View {
    /**
     * Each shape gives the same outline twice: once added to the overlay path to cut the hole and
     * once stroked on top, so the two methods must stay geometrically identical.
     */
    public enum FocusShape {
        OVAL {
            @Override
            protected void addToPath(Path path, RectF focusRect) {
                path.addOval(focusRect, Path.Direction.CW);
            }

            @Override
            protected void draw(Canvas canvas, RectF focusRect, Paint paint) {
                canvas.drawOval(focusRect, paint);
            }
        },

        CIRCLE {
            @Override
            protected void addToPath(Path path, RectF focusRect) {
                // The circle is centred in the rectangle with half its shorter side as radius, so
                // a 200 by 100 rectangle gives radius 50 and the circle fits inside it.
                path.addCircle(focusRect.centerX(), focusRect.centerY(), getRadius(focusRect), Path.Direction.CW);
            }

            private float getRadius(RectF focusRect) {
                return Math.min(focusRect.width(), focusRect.height()) / 2;
            }

            @Override
            protected void draw(Canvas canvas, RectF focusRect, Paint paint) {
                canvas.drawCircle(focusRect.centerX(), focusRect.centerY(), getRadius(focusRect), paint);
            }
        };

        protected abstract void addToPath(Path path, RectF focusRect);

        protected abstract void draw(Canvas canvas, RectF focusRect, Paint paint);
    }

    /**
     * Stays null until setFocus is called, and while it is null neither the hole nor the outline
     * is drawn.
     */
    private RectF rawFocusRect;
    private FocusShape focusShape = FocusShape.CIRCLE;

    /**
     * Reused on every getFocusRect call, so nothing is allocated while drawing.
     */
    private RectF focusRect;
    private int focusPadding;

    private Path overlayPath;
    private Paint overlayPaint;

    private Paint strokePaint;

    public FocusView(Context context) {
        super(context);
        init();
    }

    public FocusView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public FocusView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public FocusView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    private void init() {
        focusRect = new RectF();
        overlayPath = new Path();

        // Only the stroke paint below is anti-aliased, and it is drawn over the hole's edge.
        overlayPaint = new Paint();
        overlayPaint.setStyle(Paint.Style.FILL);
        overlayPaint.setColor(getResources().getColor(R.color.focus_overlay));

        strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setColor(getResources().getColor(R.color.focus_circle));
        strokePaint.setStrokeWidth(getResources().getDimensionPixelSize(R.dimen.focus_stroke_width));
    }

    public void setFocusShape(FocusShape focusShape) {
        this.focusShape = focusShape;
    }

    public void setFocusPadding(int focusPadding) {
        this.focusPadding = focusPadding;
    }

    public void setFocus(RectF focus) {
        setRawFocusRect(focus);
    }

    private void setRawFocusRect(RectF rawFocusRect) {
        this.rawFocusRect = rawFocusRect;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        overlayPath.reset();
        // The outer rectangle comes from the view's bounds as reported by getLeft, getTop,
        // getRight and getBottom.
        overlayPath.addRect(getLeft(), getTop(), getRight(), getBottom(), Path.Direction.CW);
        if (isFocusSet()) {
            focusShape.addToPath(overlayPath, getFocusRect());
        }
        // Even-odd filling leaves unpainted the area covered by both the rectangle and the focus
        // shape, and that area is the hole.
        overlayPath.setFillType(Path.FillType.EVEN_ODD);
        canvas.drawPath(overlayPath, overlayPaint);
        if (isFocusSet()) {
            focusShape.draw(canvas, getFocusRect(), strokePaint);
        }
    }

    private boolean isFocusSet() {
        return rawFocusRect != null;
    }

    /**
     * Pads every side by focusPadding, so raw (100, 200, 300, 400) with padding 10 gives (90, 190,
     * 310, 410). It reads rawFocusRect without a check, so a focus must be set first, and the
     * returned object is overwritten on the next call.
     */
    public RectF getFocusRect() {
        focusRect.set(rawFocusRect.left - focusPadding, rawFocusRect.top - focusPadding,
                rawFocusRect.right + focusPadding, rawFocusRect.bottom + focusPadding);
        return focusRect;
    }
}
