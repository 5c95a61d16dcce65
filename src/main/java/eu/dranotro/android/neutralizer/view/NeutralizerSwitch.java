/*
 * Wraps a SwitchCompat that shows and controls the enabled state reported by a NeutralizerService
 * binder. setNeutralizerService stores the binder and copies its isEnabled state into the switch.
 * After that, each change of the checked state, whether from the user or from setChecked, calls
 * enableEqualizer or disableEqualizer on the binder.
 */
package eu.dranotro.android.neutralizer.view;

import android.content.Context;
import android.support.v7.widget.SwitchCompat;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;

import eu.dranotro.android.neutralizer.NeutralizerService;
import eu.dranotro.android.neutralizer.R;

public class NeutralizerSwitch extends RelativeLayout {

    private SwitchCompat switchCompat;

    /**
     * Null until setNeutralizerService is called. Toggling before then changes only the switch
     * itself.
     */
    private NeutralizerService.NeutralizerBinder neutralizerService;
    
    public NeutralizerSwitch(Context context) {
        super(context);
        init();
    }

    public NeutralizerSwitch(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public NeutralizerSwitch(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        ((LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.view_neutralizer_switch, this, true);

        switchCompat = (SwitchCompat) findViewById(R.id.switch_compat);
        switchCompat.setTrackResource(R.drawable.switch_track);
        switchCompat.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (neutralizerService != null) {
                    if (isChecked) {
                        neutralizerService.enableEqualizer();
                    } else {
                        neutralizerService.disableEqualizer();
                    }
                }
            }
        });
    }

    public void setNeutralizerService(NeutralizerService.NeutralizerBinder neutralizerService) {
        this.neutralizerService = neutralizerService;
        // The binder must be non-null because isEnabled is called on it. The binder is assigned
        // first, so if the checked state changes here, the listener sends the same state straight
        // back to the service.
        setChecked(neutralizerService.isEnabled());
    }

    public boolean isChecked() {
        return switchCompat.isChecked();
    }

    /**
     * Setting the state from code also reaches the service through the change listener once a
     * binder is set.
     */
    public void setChecked(boolean checked) {
        switchCompat.setChecked(checked);
    }
}
