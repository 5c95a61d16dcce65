/*
 * Runs a step-by-step help overlay in which items queue up and each press of the OK button shows
 * the next one. Each step points the FocusView at the item's rectangle and places the text beside,
 * above or below it. The view is GONE while idle: showing the first item makes it visible, and a
 * press with an empty queue hides it and notifies the listener. A count of steps shown can be
 * saved into a Bundle and fed back through the Builder to resume at the same step.
 */
package eu.dranotro.android.neutralizer.view.help;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Build;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import eu.dranotro.android.neutralizer.R;
import eu.dranotro.android.neutralizer.view.help.FocusView.FocusShape;

import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

public class HelpView extends RelativeLayout {
    public static final String EXTRA_HELP_INDEX = "helpIndex";

    public interface OnFinishedListener {
        void onFinished(HelpView helpView);
    }

    private FocusView focusView;
    private TextView textView;
    private ViewGroup textLayout;
    private LinearLayout gravityLayout;
    private Button button;

    private OnFinishedListener onFinishedListener;

    /**
     * Holds the items not yet shown; the current item has already been removed from it.
     */
    private Queue<HelpItem> helpItems = new LinkedList<>();
    /**
     * Counts items taken from the queue, including skipped ones and the one on screen, so after
     * the third item is displayed it holds 3.
     */
    private volatile int index = 0;

    public HelpView(Context context) {
        super(context);
        init(context);
    }

    public HelpView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public HelpView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public HelpView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context);
    }

    private void init(Context context) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Stays hidden until the first item is displayed, since displayHelp only starts the
        // sequence while the view is GONE.
        setVisibility(View.GONE);
        inflater.inflate(R.layout.view_help, this, true);

        focusView = (FocusView) findViewById(R.id.focus_view);
        textView = (TextView) findViewById(R.id.text_view);
        textLayout = (ViewGroup) findViewById(R.id.text_layout);
        gravityLayout = (LinearLayout) findViewById(R.id.gravity_layout);
        button = (Button) findViewById(R.id.button_ok);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                nextHelpItem();
            }
        });
    }

    /**
     * Shows the head of the queue or, when none is left, hides the overlay and reports completion;
     * the counter advances in both cases.
     */
    private void nextHelpItem() {
        if (helpItems.isEmpty()) {
            setVisibility(GONE);
            notifyFinished();
        } else {
            HelpItem helpItem = helpItems.poll();
            focusView.setFocus(helpItem.focusRect);
            focusView.setFocusPadding(helpItem.focusPadding);
            focusView.setFocusShape(helpItem.focusShape);
            // The FocusView setters do not redraw by themselves, so this redraw is needed.
            focusView.invalidate();
            textView.setText(helpItem.helpText);
            // Must run after the focus is set, because the layout reads the padded focus rectangle
            // from the FocusView.
            updateLayout();
            // The label is chosen after polling, so the last item gets the finish text.
            button.setText(helpItems.isEmpty() ? R.string.button_help_finish : R.string.button_help_next_step);
            setVisibility(VISIBLE);
        }
        index++;
    }

    private void notifyFinished() {
        if (onFinishedListener != null) {
            onFinishedListener.onFinished(this);
        }
    }

    public void setOnFinishedListener(OnFinishedListener onFinishedListener) {
        this.onFinishedListener = onFinishedListener;
    }

    public void clearHelp() {
        setVisibility(GONE);
        helpItems.clear();
        index = 0;
    }

    public void displayHelp(HelpItem helpItem) {
        helpItems.offer(helpItem);
        // While an item is already on screen, the new one just waits in the queue.
        if (getVisibility() == GONE) {
            nextHelpItem();
        }
    }

    public void displayHelp(Iterable<HelpItem> helpItems) {
        for (HelpItem helpItem : helpItems) {
            this.helpItems.offer(helpItem);
        }
        if (getVisibility() == GONE) {
            nextHelpItem();
        }
    }

    /**
     * The Builder calls this right after clearHelp, so the counter is 0 when the skipping begins.
     */
    public void displayHelp(Iterable<HelpItem> helpItems, int startIndex) {
        for (HelpItem helpItem : helpItems) {
            this.helpItems.offer(helpItem);
        }
        goToIndex(startIndex);
        invalidate();
        if (getVisibility() == GONE) {
            nextHelpItem();
        }
    }

    /**
     * Discards items until the counter reaches index minus one, so the following nextHelpItem
     * shows item number index. With index 3, two items are dropped, the third is shown and the
     * counter ends at 3; indexes 0 and 1 both start at the first item.
     */
    private void goToIndex(int index) {
        while (this.index < index - 1 && !helpItems.isEmpty()) {
            helpItems.poll();
            this.index++;
        }
    }

    /**
     * Places the text box relative to the padded focus area on the root view. The text goes on the
     * vertical side with more room, beside the focus when more than a third of the width is free
     * to its right or left, and across the full width otherwise. For width 1080, height 1920 and
     * focus (100, 1500, 300, 1700): 220 below is less than 1500 above, so the text goes above; 780
     * free on the right exceeds 360, so the left margin is 300 and the bottom margin 220.
     */
    private void updateLayout() {
        RectF focusRect = focusView.getFocusRect();
        Rect margins = new Rect(0, 0, 0, 0);
        // The division is done on ints before widening, so a width of 1000 gives 333.
        float minWidth = getRootView().getWidth() / 3;
        boolean above = getRootView().getHeight() - focusRect.bottom < focusRect.top;
        if (getRootView().getWidth() - focusRect.right > minWidth) {
            margins.left = (int) focusRect.right;
            setBeside(margins, focusRect, above);
        } else if (focusRect.left > minWidth) {
            margins.right = getRootView().getWidth() - (int) focusRect.left;
            setBeside(margins, focusRect, above);
        } else {
            setFullWidth(margins, focusRect, above);
        }
        // Pulls the text toward the focus: to the bottom of its space when it sits above, to the
        // top when it sits below.
        gravityLayout.setGravity(above ? Gravity.BOTTOM : Gravity.TOP);
        updateTextMargins(margins);
    }

    private void setBeside(Rect margins, RectF focusRect, boolean above) {
        // Beside the focus the text may overlap it vertically, so its space ends at the focus
        // bottom when above and starts at the focus top when below.
        if (above) {
            margins.bottom = getRootView().getHeight() - (int) focusRect.bottom;
        } else {
            margins.top = (int) focusRect.top;
        }
    }

    private void setFullWidth(Rect margins, RectF focusRect, boolean above) {
        // Across the full width the text must clear the focus, so its space ends at the focus top
        // or starts at the focus bottom.
        if (above) {
            margins.bottom = getRootView().getHeight() - (int) focusRect.top;
        } else {
            margins.top = (int) focusRect.bottom;
        }
    }

    private void updateTextMargins(Rect margins) {
        RelativeLayout.LayoutParams layoutParams = (LayoutParams) textLayout.getLayoutParams();
        layoutParams.setMargins(margins.left, margins.top, margins.right, margins.bottom);
        textLayout.setLayoutParams(layoutParams);
        textLayout.invalidate();
    }

    /**
     * Stores the step counter under the key that Builder.restore reads.
     */
    public void save(Bundle outState) {
        outState.putInt(EXTRA_HELP_INDEX, index);
    }

    /**
     * Collects items and a start step, then replaces whatever the HelpView is showing with them.
     */
    public static class Builder {
        private final HelpView helpView;
        private int index = 0;
        private List<HelpItem> items = new LinkedList<>();

        public Builder(HelpView helpView) {
            this.helpView = helpView;
        }

        public Builder addItem(HelpItem item) {
            items.add(item);
            return this;
        }

        public Builder addItem(RectF focusRect, CharSequence helpText) {
            return addItem(new HelpItem(focusRect, helpText));
        }

        public Builder addItem(RectF focusRect, int focusPadding, CharSequence helpText) {
            return addItem(new HelpItem(focusRect, focusPadding, helpText));
        }

        public Builder addItem(RectF focusRect, int focusPadding, FocusShape focusShape, CharSequence helpText) {
            return addItem(new HelpItem(focusRect, focusPadding, focusShape, helpText));
        }

        public Builder clearItems() {
            items.clear();
            return this;
        }

        public Builder startFromIndex(int index) {
            this.index = index;
            return this;
        }

        /**
         * A null Bundle leaves the start index unchanged.
         */
        public Builder restore(Bundle savedInstanceState) {
            if (savedInstanceState != null) {
                startFromIndex(savedInstanceState.getInt(EXTRA_HELP_INDEX, 0));
            }
            return this;
        }

        /**
         * The index counts the items shown, as save() stores it, so it may reach the list size.
         * Any queued help is discarded first, and the start index applies to this showing only.
         */
        public HelpView show() {
            // The check runs before anything is cleared, so an out-of-range index leaves the
            // current help untouched.
            if (index < 0 || index > items.size()) {
                throw new IndexOutOfBoundsException(String.format("Help index out of bounds: <%d>, size: <%d>", index,
                        items.size()));
            }
            helpView.clearHelp();
            helpView.displayHelp(items, index);
            index = 0;
            return helpView;
        }
    }
}
