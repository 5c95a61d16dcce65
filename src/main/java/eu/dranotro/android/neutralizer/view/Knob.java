/*
 * Circular dial for an integer value from 0 to MAX_VALUE. The value is drawn on a SurfaceView as a
 * gradient arc and a handle circle, and the label shows the value divided by ten. A single-pointer
 * touch is turned into an angle, then a value, with a guard against wrapping across the top.
 * setValue stores it and redraws, and the touch path then notifies the listener. On pointer down
 * and up, an Animation grows or shrinks a halo around the handle. Every draw locks the surface
 * canvas and is skipped while no surface exists; surfaceCreated and surfaceChanged rebuild the
 * gradient and redraw.
 */
package eu.dranotro.android.neutralizer.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.SweepGradient;
import android.os.Build;
import android.support.annotation.NonNull;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.RelativeLayout;
import android.widget.TextView;

import eu.dranotro.android.neutralizer.R;

public class Knob extends RelativeLayout implements SurfaceHolder.Callback {

    /**
     * The full range maps to one turn: 0 is at the top and 250 is at the right. The label shows
     * value / 10, so 1000 reads as 100.
     */
    private static final int MAX_VALUE = 1000;

    private static final int DEFAULT_VALUE = 500;

    /**
     * Used by preventRotationOverflow. A current value within the edge distance of either end,
     * combined with a new value within the limit distance of the opposite end, counts as crossing
     * the top.
     */
    private static final int OVERFLOW_LIMIT_VALUE = 200;
    private static final int OVERFLOW_EDGE_VALUE = 100;

    private static final long HIGHLIGHT_ANIMATION_DURATION_MILLIS = 200;

    private int backgroundColor;

    private int value;

    private Paint backgroundPaint;
    private Paint buttonPaint;
    private Paint foregroundPaint;
    private SurfaceView surfaceView;
    private SurfaceHolder surfaceHolder;
    private SweepGradient gradient;
    private TextView textView;
    private OnValueChangeListener onValueChangeListener;
    private Paint highlightPaint;
    /**
     * Ranges from 0 to 1 and scales the halo radius. It is changed only by the highlight
     * animations, and it is 0 until the first touch.
     */
    private float highlightSizeFactor;

    /**
     * The constructors that take attributes use the Knob_value attribute instead, with the same
     * default.
     */
    public Knob(Context context) {
        super(context);
        init(context);
        setValue(DEFAULT_VALUE);
    }

    public Knob(final Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
        applyAttributes(context, attrs);
    }
    
    /**
     * Must run before any setValue call, because setValue writes to textView and draws with the
     * paints created here.
     */
    private void init(Context context) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.view_knob, this, true);

        surfaceView = (SurfaceView) findViewById(R.id.knob_surface_view);
        surfaceHolder = surfaceView.getHolder();
        surfaceHolder.addCallback(this);

        textView = (TextView) findViewById(R.id.knob_text_view);

        initPaints();
        initListener();
    }

    private void initPaints() {
        int lineWidth = getResources().getDimensionPixelSize(R.dimen.knob_line_width);

        backgroundColor = getResources().getColor(R.color.knob_background);

        backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        backgroundPaint.setStyle(Paint.Style.STROKE);
        backgroundPaint.setStrokeWidth(lineWidth);
        backgroundPaint.setColor(getResources().getColor(R.color.knob_circle));

        foregroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        foregroundPaint.setStyle(Paint.Style.STROKE);
        foregroundPaint.setStrokeWidth(lineWidth);

        buttonPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        buttonPaint.setStyle(Paint.Style.FILL);
        buttonPaint.setColor(getResources().getColor(R.color.knob_button));

        highlightPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        highlightPaint.setStyle(Paint.Style.FILL);
        highlightPaint.setColor(getResources().getColor(R.color.knob_button_highlight));
    }

    /**
     * Every event with exactly one pointer recomputes the value and notifies the listener,
     * including down and up, even if the touch fell inside the dead zone and nothing changed.
     * Events with more pointers leave the value alone and return false.
     */
    private void initListener() {
        setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                boolean consumed = false;
                switch (event.getActionMasked()) {
                    case MotionEvent.ACTION_POINTER_UP:
                    case MotionEvent.ACTION_UP:
                        hideHighlight();
                        break;
                    case MotionEvent.ACTION_POINTER_DOWN:
                    case MotionEvent.ACTION_DOWN:
                        showHighlight();
                        break;
                }
                if (event.getPointerCount() == 1) {
                    calculateValue(event.getX(), event.getY());
                    consumed = true;
                    notifyValueChanged(value);
                }
                return consumed;
            }
        });
    }

    private void showHighlight() {
        animate(new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                highlightSizeFactor = interpolatedTime;
                drawKnob(surfaceHolder);
            }
        });
    }

    /**
     * The Animation is used only as a per-frame callback. applyTransformation sets
     * highlightSizeFactor and redraws, and the Transformation is not used. clearAnimation stops a
     * running highlight animation so the new one replaces it.
     */
    private void animate(Animation animation) {
        animation.setDuration(HIGHLIGHT_ANIMATION_DURATION_MILLIS);
        animation.reset();
        clearAnimation();
        startAnimation(animation);
    }

    private void hideHighlight() {
        animate(new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                highlightSizeFactor = 1f - interpolatedTime;
                drawKnob(surfaceHolder);
            }
        });
    }

    private void notifyValueChanged(int value) {
        if (onValueChangeListener != null)
            onValueChangeListener.onValueChanged(this, value);
    }

    /**
     * With a 500 by 500 view, minimumDistance is 100, so a touch at (560, 540) falls inside the
     * square dead zone and is ignored.
     */
    private void calculateValue(float x, float y) {
        final int centerX = getWidth() / 2;
        final int centerY = getHeight() / 2;
        final int minimumDistance = Math.min(getWidth(), getHeight()) / 5;
        // touches too close to the center give no meaningful angle
        if (Math.abs(x - centerX) < minimumDistance && Math.abs(y - centerY) < minimumDistance)
            return;

        // The arguments are passed as (dx, dy), so the angle is measured from straight down: below
        // gives 0, right gives π/2, above gives π and left gives -π/2.
        double angle = Math.atan2(x - centerX, y - centerY);

        angle = angle / 2d / Math.PI;

        // After dividing by 2π and subtracting from 0.5, the result runs clockwise from the top:
        // above gives 0, right 0.25, below 0.5 and left 0.75. Since atan2 returns a value between
        // -π and π, the result stays between 0 and 1.
        angle = 0.5d - angle;

        // For example, a touch straight to the right of the center gives 0.25 * 1000 = 250.
        int newValue = (int) (angle * MAX_VALUE);

        setValue(preventRotationOverflow(newValue));
    }

    // keeps the value from jumping between the ends when the knob is turned past the top
    private int preventRotationOverflow(int value) {
        int currentValue = getValue();

        // From a current value of 950, dragging past the top yields about 30, which is under the
        // limit of 200, so the value stays at 1000 instead of jumping to 30.
        if (MAX_VALUE - currentValue < OVERFLOW_EDGE_VALUE && value < OVERFLOW_LIMIT_VALUE) {
            value = MAX_VALUE;
        }

        // The mirror case: from 50, dragging back past the top yields about 970, and the value is
        // held at 0.
        if (currentValue < OVERFLOW_EDGE_VALUE && MAX_VALUE - value < OVERFLOW_LIMIT_VALUE) {
            value = 0;
        }

        return value;
    }

    private void applyAttributes(Context context, AttributeSet attrs) {
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.Knob, 0, 0);

        setValue(typedArray.getInt(R.styleable.Knob_value, DEFAULT_VALUE));

        // A TypedArray must be recycled once it has been read.
        typedArray.recycle();
    }

    public Knob(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
        applyAttributes(context, attrs);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public Knob(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context);
        applyAttributes(context, attrs);
    }

    public int getValue() {
        return value;
    }

    /**
     * Changing the value from code clamps, relabels, recolors and redraws, but does not notify the
     * listener. incrementValue and decrementValue behave the same way.
     */
    public void setValue(int value) {
        value = Math.min(Math.max(0, value), MAX_VALUE);

        this.value = value;

        // For example, 735 is passed as 73.5 to the volume_format string.
        textView.setText(getResources().getString(R.string.volume_format, value * 1.f / 10f));
        updateTextViewColor(value);

        drawKnob(surfaceHolder);
    }

    private void updateTextViewColor(int value) {
        int min = getResources().getColor(R.color.knob_text_min);
        int max = getResources().getColor(R.color.knob_text_max);

        // Interpolates each channel linearly between the min and max colors by value / MAX_VALUE,
        // so 500 gives roughly the midpoint. The largest product, 255 * 1000, fits easily in an
        // int.
        int textColor = Color.argb(
            (Color.alpha(min) * (MAX_VALUE - value) + Color.alpha(max) * value) / MAX_VALUE,
            (Color.red(min) * (MAX_VALUE - value) + Color.red(max) * value) / MAX_VALUE,
            (Color.green(min) * (MAX_VALUE - value) + Color.green(max) * value) / MAX_VALUE,
            (Color.blue(min) * (MAX_VALUE - value) + Color.blue(max) * value) / MAX_VALUE
        );
        textView.setTextColor(textColor);
    }

    public void incrementValue() {
        setValue(getValue() + 1);
    }

    public void decrementValue() {
        setValue(getValue() - 1);
    }

    public void setOnValueChangeListener(OnValueChangeListener onValueChangeListener) {
        this.onValueChangeListener = onValueChangeListener;
    }

    @Override
    public void surfaceCreated(SurfaceHolder surfaceHolder) {
        initGradient();
        drawKnob(surfaceHolder);
    }

    /**
     * A SweepGradient starts at the 3 o'clock position. Rotating it by -90 degrees about the
     * center moves its start to 12 o'clock, where the arc begins. The gradient depends on the
     * current size, so surfaceChanged rebuilds it.
     */
    private void initGradient() {
        final int centerX = getWidth() / 2;
        final int centerY = getHeight() / 2;

        Matrix matrix = new Matrix();
        matrix.postRotate(-90f, centerX, centerY);

        gradient = new SweepGradient(
                centerX,
                centerY,
                getResources().getColor(R.color.knob_gradient_start),
                getResources().getColor(R.color.knob_gradient_end)
        );
        gradient.setLocalMatrix(matrix);

        foregroundPaint.setShader(gradient);
    }

    private void drawKnob(SurfaceHolder surfaceHolder) {
        // lockCanvas returns null while there is no surface, for example before surfaceCreated or
        // after surfaceDestroyed, and the draw is then skipped.
        Canvas canvas = surfaceHolder.lockCanvas();
        if (canvas != null) {
            drawKnob(canvas);
            surfaceHolder.unlockCanvasAndPost(canvas);
        }
    }

    private void drawKnob(@NonNull Canvas canvas) {
        final int buttonSize = getResources().getDimensionPixelSize(R.dimen.knob_button_size);
        final int highlightSize = getResources().getDimensionPixelSize(R.dimen.knob_button_highlight_size);
        final int centerX = getWidth() / 2;
        final int centerY = getHeight() / 2;
        // Subtracting highlightSize keeps the halo drawn around the handle on the circle inside
        // the view.
        final int radius = Math.min(centerX, centerY) - highlightSize;

        // For example, a value of 250 gives 90 degrees, and sin and cos then place the handle at
        // (centerX + radius, centerY).
        final float degAngle = getValue() * 360f / MAX_VALUE;
        final float radAngle = (float) (degAngle * Math.PI / 180d);

        RectF rect = new RectF(centerX - radius, centerY - radius, centerX + radius, centerY + radius);

        canvas.drawColor(backgroundColor);
        canvas.drawOval(rect, backgroundPaint);
        // Canvas angles run clockwise from 3 o'clock, so a start of -90 begins the arc at the top
        // and sweeps clockwise in step with the value.
        canvas.drawArc(rect, -90f, degAngle, false, foregroundPaint);
        // The halo is drawn before the button so the button sits on top of it. A factor of 0 gives
        // a zero-radius halo.
        canvas.drawCircle(centerX + (float) Math.sin(radAngle) * radius, centerY - (float) Math.cos(radAngle) * radius, highlightSize * highlightSizeFactor, highlightPaint);
        canvas.drawCircle(centerX + (float) Math.sin(radAngle) * radius, centerY - (float) Math.cos(radAngle) * radius, buttonSize, buttonPaint);
    }

    @Override
    public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
        initGradient();
        drawKnob(surfaceHolder);
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {

    }

    public interface OnValueChangeListener {
        void onValueChanged(Knob knob, int newValue);
    }
}
