/*
 * Keeps one volume per stage in a fixed array and paints them as equal-width, bottom-aligned bars,
 * scaled against MAX_VALUE. applyValues and setSelectedValue each change state and then
 * invalidate, so onDraw repaints from the new values. With a listener attached, onTouchEvent maps
 * the finger's x to a bar index and updates the highlight. It calls the listener only when that
 * index changes.
 */
package eu.dranotro.android.neutralizer.view.graph;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;

import eu.dranotro.android.neutralizer.R;
import eu.dranotro.android.neutralizer.controller.StagesCollector;
import eu.dranotro.android.neutralizer.model.Stage;

/**
 * Draws the stage volumes of a profile as bars across its width, the selected stage highlighted.
 * With a selection listener set, a touch selects the stage under the finger.
 */
public class GraphView extends View {

    /**
     * Volume that fills the whole view height; 500 draws a bar half as tall as the view.
     */
    private static final int MAX_VALUE = 1000;

    /**
     * Indexed by bar position, not by the stages' keys in the SparseArray.
     */
    private final int[] values = new int[StagesCollector.STAGES_COUNT];

    /**
     * Compared with each bar index in onDraw, so any value outside 0..STAGES_COUNT-1, such as -1,
     * highlights nothing.
     */
    private int selectedValue = -1;

    private Paint valuePaint;
    private Paint selectedPaint;

    private OnSelectionChangeListener onSelectionChangeListener;

    public GraphView(Context context, AttributeSet attrs) {
        super(context, attrs);

        valuePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        valuePaint.setColor(getResources().getColor(R.color.knob_gradient_start));
        selectedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        selectedPaint.setColor(getResources().getColor(R.color.knob_gradient_end));
    }

    /**
     * Takes the stage volumes (0..1000) in the array's order.
     */
    public void applyValues(SparseArray<Stage> stages) {
        for (int i = 0; i < StagesCollector.STAGES_COUNT; i++) {
            // Reads by position with valueAt, so the array must hold at least STAGES_COUNT
            // entries, ordered as the bars are.
            values[i] = stages.valueAt(i).getVolume();
        }
        invalidate();
    }

    /**
     * -1 selects no stage.
     */
    public void setSelectedValue(int selectedValue) {
        this.selectedValue = selectedValue;
        invalidate();
    }

    public void setOnSelectionChangeListener(OnSelectionChangeListener onSelectionChangeListener) {
        this.onSelectionChangeListener = onSelectionChangeListener;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Each stage gets one equal slot, and gap trims an eighth of that slot from each side.
        // Example: 1000 px and ten slots give 100 px slots with 12.5 px gaps, so bar 0 spans 12.5
        // to 87.5.
        float width = (float) getWidth() / StagesCollector.STAGES_COUNT;
        float gap = width / 8;
        int height = getHeight();
        for (int i = 0; i < StagesCollector.STAGES_COUNT; i++) {
            // y grows downward, so a larger volume gives a smaller top. Example: height 200 and
            // volume 700 give top 200 - 140 = 60.
            float top = height - (float) height * values[i] / MAX_VALUE;
            canvas.drawRect(i * width + gap, top, (i + 1) * width - gap, height,
                    i == selectedValue ? selectedPaint : valuePaint);
        }
    }

    /**
     * Without a listener touches are left to the parent, so a list row's clicks still work.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A zero width is passed on because the index below divides by it.
        if (onSelectionChangeListener == null || getWidth() == 0) {
            return super.onTouchEvent(event);
        }
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE) {
            // Scales x into a slot index, and the clamp keeps drags past either edge on the first
            // or last bar. Example: x 350 in a 1000 px view with ten slots gives 3.
            int index = (int) (event.getX() * StagesCollector.STAGES_COUNT / getWidth());
            index = Math.min(Math.max(0, index), StagesCollector.STAGES_COUNT - 1);
            // Moves within the same bar fire no callback.
            if (index != selectedValue) {
                setSelectedValue(index);
                onSelectionChangeListener.onSelectionChanged(this, index);
            }
        }
        // Consuming ACTION_DOWN, too, is what keeps the following moves coming to this view.
        return true;
    }

    public interface OnSelectionChangeListener {
        void onSelectionChanged(GraphView view, int selectedValue);
    }
}
