/*
 * App toolbar that applies its background, title color, navigation icon and title in the
 * constructor. It can host a single NeutralizerSwitch placed at the end, which is bound to the
 * hosting activity's service binder and can be shown or hidden.
 */
package eu.dranotro.android.neutralizer.view;

import android.content.Context;
import android.support.v7.widget.Toolbar;
import android.util.AttributeSet;
import android.view.Gravity;

import eu.dranotro.android.neutralizer.AbstractNeutralizerActivity;
import eu.dranotro.android.neutralizer.R;

public class NeutralizerToolbar extends Toolbar {

    private NeutralizerSwitch neutralizerSwitch;

    public NeutralizerToolbar(Context context, AttributeSet attrs) {
        super(context, attrs);

        setBackgroundResource(R.drawable.toolbar_background);
        setTitleTextColor(getResources().getColor(R.color.toolbar_text));
        setNavigationIcon(R.drawable.ic_toolbar);
        setTitle(R.string.app_title);
    }

    /**
     * The switch is created and added only on the first call. Every call, including later ones,
     * binds it to the activity's current binder, which must be non-null because the switch calls
     * isEnabled on it.
     */
    public void addNeutralizerSwitch(AbstractNeutralizerActivity activity) {
        if (neutralizerSwitch == null) {
            neutralizerSwitch = new NeutralizerSwitch(activity);

            LayoutParams layoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.END);
            layoutParams.setMargins(
                getResources().getDimensionPixelSize(R.dimen.switch_margin),
                0,
                getResources().getDimensionPixelSize(R.dimen.switch_margin),
                0
            );

            addView(neutralizerSwitch, layoutParams);
        }

        neutralizerSwitch.setNeutralizerService(activity.getNeutralizerService());
    }

    /**
     * Does nothing before addNeutralizerSwitch has run. GONE also releases the switch's space in
     * the toolbar.
     */
    public void setNeutralizerSwitchVisible(boolean neutralizerSwitchVisible) {
        if (neutralizerSwitch != null) {
            neutralizerSwitch.setVisibility(neutralizerSwitchVisible ? VISIBLE : GONE);
        }
    }
}
