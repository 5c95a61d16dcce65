/*
 * Compound view with previous and next buttons around a label, used to step through the
 * STAGES_COUNT entries of StagesCollector.FREQUENCIES. A button click goes through nextFrequency
 * or previousFrequency into setFrequencyIndex, which clamps the index, hides a button at either
 * end and updates the label, and only then is the listener notified. Calling setFrequencyIndex
 * from code updates the view without notifying the listener.
 */
package eu.dranotro.android.neutralizer.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import eu.dranotro.android.neutralizer.R;
import eu.dranotro.android.neutralizer.controller.StagesCollector;

public class FrequencyNavigationBar extends RelativeLayout {

    private ImageButton previousButton;
    private ImageButton nextButton;
    private TextView textView;

    /**
     * Index into StagesCollector.FREQUENCIES, kept within 0 to STAGES_COUNT - 1 by
     * setFrequencyIndex.
     */
    private int frequencyIndex;

    private OnFrequencyChangeListener onFrequencyChangeListener;

    public FrequencyNavigationBar(Context context) {
        super(context);
        init(context);
    }

    public FrequencyNavigationBar(final Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public FrequencyNavigationBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public FrequencyNavigationBar(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context);
    }

    private void init(Context context) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflating with attachToRoot true places the layout's children inside this view, so the
        // findViewById calls below can find them.
        inflater.inflate(R.layout.view_frequency_navigation_bar, this, true);

        previousButton = (ImageButton) findViewById(R.id.button_previous_frequency);
        previousButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                previousFrequency();
                // The listener gets the index after clamping. Once setFrequencyIndex has run, the
                // button at a range end is hidden, so a click cannot ask to go past the end.
                notifyFrequencyChanged(frequencyIndex);
            }
        });
        nextButton = (ImageButton) findViewById(R.id.button_next_frequency);
        nextButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                nextFrequency();
                notifyFrequencyChanged(frequencyIndex);
            }
        });
        textView = (TextView) findViewById(R.id.text_frequency);

        // Only the field is reset here. The label and button visibility stay as the layout defines
        // them until setFrequencyIndex is first called.
        frequencyIndex = 0;
    }

    private void notifyFrequencyChanged(int frequencyIndex) {
        if (onFrequencyChangeListener != null)
            onFrequencyChangeListener.onFrequencyChanged(this, frequencyIndex);
    }

    public int getFrequencyIndex() {
        return frequencyIndex;
    }

    public void setFrequencyIndex(int frequencyIndex) {
        // If STAGES_COUNT were 5, an index of -1 would become 0 and an index of 7 would become 4.
        frequencyIndex = Math.min(Math.max(0, frequencyIndex), StagesCollector.STAGES_COUNT - 1);

        // INVISIBLE keeps the button's space in the layout, so the label does not shift when a
        // button disappears at an end.
        previousButton.setVisibility(frequencyIndex > 0 ? VISIBLE : INVISIBLE);
        nextButton.setVisibility(frequencyIndex < StagesCollector.STAGES_COUNT - 1 ? VISIBLE : INVISIBLE);

        this.frequencyIndex = frequencyIndex;
        textView.setText(getFrequencyRangeText());
    }

    public String getFrequencyRangeText() {
        return getFrequencyText(StagesCollector.FREQUENCIES[frequencyIndex]);
    }

    /**
     * 1500 Hz is divided to 1.5 and passed to the kHz format string. 250 Hz stays 250 and uses the
     * Hz format string.
     */
    private String getFrequencyText(float hz) {
        boolean useKilo = hz >= 1000;

        if (useKilo)
            hz /= 1000f;

        return getResources().getString(
            useKilo ? R.string.frequency_kHz_format : R.string.frequency_Hz_format,
            hz
        );
    }

    public void nextFrequency() {
        setFrequencyIndex(frequencyIndex + 1);
    }

    public void previousFrequency() {
        setFrequencyIndex(frequencyIndex - 1);
    }

    public void setOnFrequencyChangeListener(OnFrequencyChangeListener onFrequencyChangeListener) {
        this.onFrequencyChangeListener = onFrequencyChangeListener;
    }

    public View getPreviousButton() {
        return previousButton;
    }

    public View getNextButton() {
        return nextButton;
    }

    /**
     * Called only after a button click, with the clamped index.
     */
    public interface OnFrequencyChangeListener {
        void onFrequencyChanged(FrequencyNavigationBar navigationBar, int frequencyIndex);
    }
}
