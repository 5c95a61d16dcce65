/*
 * Screen for editing one profile's per-frequency volume stages while a test tone plays. onCreate
 * loads the profile from the service by id, taken from saved state first and otherwise from the
 * intent. It wires the graph, navigation bar and knob so that picking a frequency index moves all
 * three, retunes the static ToneGenerator level and loads that stage's volume into the knob.
 * onResume disables the service's equalizer, takes music audio focus, starts the tone at maximum
 * music volume and arms an idleness timer that offers help through a snackbar, and onPause undoes
 * these. Edits set the modified flag so that back asks before leaving; save and delete go through
 * the service.
 */
package eu.dranotro.android.neutralizer;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.RectF;
import android.media.AudioManager;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;

import eu.dranotro.android.neutralizer.controller.IdlenessTimer;
import eu.dranotro.android.neutralizer.controller.ToneGenerator;
import eu.dranotro.android.neutralizer.model.Profile;
import eu.dranotro.android.neutralizer.view.FrequencyNavigationBar;
import eu.dranotro.android.neutralizer.view.Knob;
import eu.dranotro.android.neutralizer.view.ProfileIcon;
import eu.dranotro.android.neutralizer.view.ProfileToolbar;
import eu.dranotro.android.neutralizer.view.dialogs.DismissOnClickListener;
import eu.dranotro.android.neutralizer.view.dialogs.MaterialConfirmDialog;
import eu.dranotro.android.neutralizer.view.dialogs.MaterialIconDialog;
import eu.dranotro.android.neutralizer.view.dialogs.MaterialInputDialog;
import eu.dranotro.android.neutralizer.view.graph.GraphView;
import eu.dranotro.android.neutralizer.view.help.FocusView;
import eu.dranotro.android.neutralizer.view.help.HelpView;

public class EditProfileActivity extends AbstractNeutralizerActivity {

    /**
     * Bundle key for the selected frequency index. onSaveInstanceState writes it from
     * ToneGenerator's level index, and initFrequencyIndex reads it back.
     */
    public static final String EXTRA_LEVEL_INDEX = "levelIndex";

    /**
     * Milliseconds without user interaction before the help snackbar is shown, here 4 seconds.
     */
    private static final long HELP_TIMEOUT = 4000L;

    private static final String LOG_TAG =
            EditProfileActivity.class.getSimpleName();

    private AudioManager audioManager;
    /**
     * A gain starts a new tone generator and raises music volume again. Every loss type, including
     * a duckable one, stops the tone and restores the saved music volume, so the tone does not
     * keep playing while focus is lost.
     */
    private AudioManager.OnAudioFocusChangeListener audioFocusChangeListener =
            new AudioManager.OnAudioFocusChangeListener() {

        @Override
        public void onAudioFocusChange(final int focusChange) {
            Log.v(LOG_TAG, "Focus change: " + focusChange);
            switch (focusChange) {
                case AudioManager.AUDIOFOCUS_GAIN:
                    Log.v(LOG_TAG, "Audio focus gained: " + focusChange);
                    initAudioSettings();
                    break;

                case AudioManager.AUDIOFOCUS_LOSS:
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                case AudioManager
                        .AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                    Log.v(LOG_TAG, "Audio focus lost: " + focusChange);
                    resetAudioSettings();
                    break;

                default:
                    Log.v(LOG_TAG, "Audio focus changed: " + focusChange);
                    break;
            }
        }
    };

    /**
     * Set by icon, name and volume edits and never cleared here; onBackPressed uses it to decide
     * whether to ask before leaving.
     */
    private boolean modified;

    private Profile profile;
    /**
     * True when the saved state held help data; it is consumed once in onWindowFocusChanged.
     */
    private boolean displayHelp;
    private IdlenessTimer idlenessTimer;
    private ToneGenerator toneGenerator;
    /**
     * Music stream volume captured just before it is raised to maximum; resetMusicVolume writes it
     * back.
     */
    private int musicVolume;
    /**
     * Whether the service's equalizer was enabled before onResume disabled it, so that onPause
     * re-enables it only in that case.
     */
    private boolean equalizerEnabled;

    private ProfileToolbar toolbar;
    private Snackbar snackbar;
    private GraphView graphView;
    private FrequencyNavigationBar navigationBar;
    private Knob knob;
    private HelpView helpView;
    private HelpView.Builder helpViewBuilder;

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        displayHelp = ((null != savedInstanceState)
                && savedInstanceState.containsKey(HelpView.EXTRA_HELP_INDEX));
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        setContentView(R.layout.activity_edit_profile);

        initHelpViewBuilder(savedInstanceState);
        // The order matters: the profile must exist before the toolbar and knob use it, and every
        // view must be found before initFrequencyIndex pushes the index into them and
        // updateGraphView draws the stages.
        initProfile(savedInstanceState);
        initToolbar();
        initSnackbar();
        initGraphView();
        initNavigationBar();
        initKnob();
        initFrequencyIndex(savedInstanceState);
        updateGraphView();
    }

    private void initHelpViewBuilder(final Bundle savedInstanceState) {
        helpViewBuilder = new HelpView.Builder((HelpView) findViewById(
                R.id.help_view)).restore(savedInstanceState);
    }

    /**
     * Saved state takes precedence over the intent, so a recreated activity reloads the same
     * profile id. restore is called with the bundle even when it is null, as on a fresh start.
     */
    private void initProfile(final Bundle savedInstanceState) {
        if (null != savedInstanceState) {
            profile = getNeutralizerService().getProfile(
                    savedInstanceState.getInt(Profile.EXTRA_PROFILE_ID, -1));
        } else if (getIntent().hasExtra(Profile.EXTRA_PROFILE_ID)) {
            profile = getNeutralizerService().getProfile(getIntent().getIntExtra
                    (Profile.EXTRA_PROFILE_ID, -1));
        }
        profile.restore(savedInstanceState);
    }

    private void initToolbar() {
        toolbar = (ProfileToolbar) findViewById(R.id.toolbar);
        toolbar.setProfile(profile);
        // Icon and name edits change only the in-memory profile and refresh the toolbar; nothing
        // reaches the service until save.
        toolbar.setIconOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                new MaterialIconDialog(
                        EditProfileActivity.this, ProfileIcon.getResIds())
                        .setOnResponseListener(
                                new MaterialIconDialog.OnResponseListener() {
                                    @Override
                                    public void onResponse(final int response) {
                                        // RESPONSE_NONE means no icon was chosen, so the
                                        // profile is left unmodified.
                                        if (MaterialIconDialog.RESPONSE_NONE != response) {
                                            modified = true;
                                            profile.setImageIndex(response);
                                            toolbar.setProfile(profile);
                                        }
                                    }
                                }).show();
            }
        });
        toolbar.setNameOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                new MaterialInputDialog.Builder(EditProfileActivity.this)
                        .setLabel(getResources().getString(R.string.profile_name))
                        .setValue(profile.getName())
                        .setUpdateButtonListener(new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(
                                    final DialogInterface dialog, final int which) {
                                modified = true;
                                // The new name is whatever text the dialog holds when update is
                                // pressed.
                                profile.setName(((MaterialInputDialog) dialog)
                                        .getValue().toString());
                                toolbar.setProfile(profile);
                                dialog.dismiss();
                            }
                        })
                        .setDiscardButtonListener(new DismissOnClickListener())
                        .show();
            }
        });
        toolbar.setSaveOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                new MaterialConfirmDialog.Builder(EditProfileActivity.this)
                        .setTitle(getString(R.string.confirm_save_profile_title))
                        .setMessage(getString(R.string.confirm_save_profile_message,
                                profile.getName()))
                        .setYesButtonText(getString(R.string.button_save))
                        .setNoButtonText(getString(R.string.button_cancel))
                        .setYesButtonListener(
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(
                                            final DialogInterface dialog, final int which) {
                                        // The profile is persisted before finish, which then
                                        // returns its id to the caller.
                                        getNeutralizerService().updateProfile(profile);
                                        finish();
                                        dialog.dismiss();
                                    }
                                })
                        .setNoButtonListener(new DismissOnClickListener())
                        .show();
            }
        });
        toolbar.setDeleteOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                new MaterialConfirmDialog.Builder(EditProfileActivity.this)
                        .setTitle(getString(R.string.confirm_delete_profile_title))
                        .setMessage(getString(R.string.confirm_delete_profile_message,
                                profile.getName()))
                        .setYesButtonText(getString(R.string.button_delete))
                        .setNoButtonText(getString(R.string.button_cancel))
                        .setYesButtonListener(
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(
                                            final DialogInterface dialog, final int which) {
                                        // After deletion, finish still reports this profile's id
                                        // as the result.
                                        getNeutralizerService().deleteProfile(profile);
                                        finish();
                                        dialog.dismiss();
                                    }
                                })
                        .setNoButtonListener(new DismissOnClickListener())
                        .show();
            }
        });
    }

    private void initSnackbar() {
        // LENGTH_INDEFINITE keeps the prompt up until onUserInteraction dismisses it or its action
        // is tapped. The action calls idlenessTimer.dismiss before showing help, as
        // onWindowFocusChanged does.
        snackbar = Snackbar
                .make(findViewById(R.id.root_layout), R.string.action_help, Snackbar
                        .LENGTH_INDEFINITE)
                .setAction(R.string.button_yes, new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        idlenessTimer.dismiss();
                        showHelp();
                    }
                });
    }

    private void initGraphView() {
        graphView = (GraphView) findViewById(R.id.graph_view);
        // Graph taps and navigation bar steps both go through updateFrequencyIndex, so neither
        // view can fall out of step with the other.
        graphView.setOnSelectionChangeListener(
                new GraphView.OnSelectionChangeListener() {
                    @Override
                    public void onSelectionChanged(
                            final GraphView view, final int selectedValue) {
                        updateFrequencyIndex(selectedValue);
                    }
                });
    }

    private void initNavigationBar() {
        navigationBar = (FrequencyNavigationBar) findViewById(R.id.navigation_bar);
        navigationBar.setOnFrequencyChangeListener(
                new FrequencyNavigationBar.OnFrequencyChangeListener() {
                    @Override
                    public void onFrequencyChanged(
                            final FrequencyNavigationBar view, final int frequencyIndex) {
                        updateFrequencyIndex(frequencyIndex);
                    }
                });
    }

    private void initKnob() {
        knob = (Knob) findViewById(R.id.volume_knob);
        knob.setOnValueChangeListener(new Knob.OnValueChangeListener() {
            @Override
            public void onValueChanged(final Knob view, final int value) {
                updateVolumeFromKnob();
            }
        });
    }

    /**
     * Writes the knob value into the stage at ToneGenerator's current level index, so that index
     * must already match the selected frequency. For example, knob value 7 at level index 3 gives
     * stage 3 a volume of 7 (cast to short), sets the tone volume to 7 and redraws the graph.
     */
    private void updateVolumeFromKnob() {
        modified = true;
        final int volume = knob.getValue();
        ToneGenerator.setVolume(volume);
        profile.getStages().valueAt(ToneGenerator.getLevelIndex())
                .setVolume((short) volume);
        updateGraphView();
    }

    private void initFrequencyIndex(final Bundle savedInstanceState) {
        // A fresh start, or a bundle without the key, begins at index 0.
        int initialFrequencyIndex = 0;
        if (null != savedInstanceState) {
            initialFrequencyIndex = savedInstanceState.getInt(EXTRA_LEVEL_INDEX, 0);
        }
        updateFrequencyIndex(initialFrequencyIndex);
    }

    /**
     * Single path for changing the selected frequency. Stages are looked up by position with
     * valueAt, so the index must lie within the profile's stage count. Changing the frequency
     * alone does not set modified.
     */
    private void updateFrequencyIndex(final int frequencyIndex) {
        graphView.setSelectedValue(frequencyIndex);
        navigationBar.setFrequencyIndex(frequencyIndex);
        applyTone(frequencyIndex);
        updateVolumeFromStage(frequencyIndex);
    }

    private void applyTone(final int frequencyIndex) {
        ToneGenerator.setLevelIndex(frequencyIndex);
        // The tone volume is set here and again in updateVolumeFromStage, both times from the same
        // stage value.
        ToneGenerator.setVolume(profile.getStages().valueAt(frequencyIndex)
                .getVolume());
    }

    private void updateVolumeFromStage(final int frequencyIndex) {
        final int volume = profile.getStages().valueAt(frequencyIndex).getVolume();
        knob.setValue(volume);
        ToneGenerator.setVolume(volume);
    }

    private void updateGraphView() {
        graphView.applyValues(profile.getStages());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {

        final boolean success;
        switch (item.getItemId()) {
            // The up button goes through onBackPressed, so the unsaved-changes prompt applies to
            // it too.
            case android.R.id.home:
                onBackPressed();
                success = true;
                break;

            default:
                success = super.onOptionsItemSelected(item);
        }
        return success;
    }

    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event) {
        boolean success = true;
        // While help is visible, every key is consumed by returning true, and only back acts, by
        // clearing the help.
        if (isShowingHelp()) {

            if (KeyEvent.KEYCODE_BACK == keyCode) {
                helpView.clearHelp();
            }

        } else {
            switch (keyCode) {
                // Volume keys step the knob rather than the system volume, which stays at the
                // maximum set in onResume. Mute is swallowed for the same reason.
                case KeyEvent.KEYCODE_VOLUME_UP:
                    knob.incrementValue();
                    updateVolumeFromKnob();
                    break;

                case KeyEvent.KEYCODE_VOLUME_DOWN:
                    knob.decrementValue();
                    updateVolumeFromKnob();
                    break;

                case KeyEvent.KEYCODE_VOLUME_MUTE:
                    break;

                default:
                    success = super.onKeyDown(keyCode, event);
            }
        }
        return success;
    }

    private boolean isShowingHelp() {
        // helpView stays null until showHelp first runs.
        return ((null != helpView) && View.VISIBLE == helpView.getVisibility());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onResume() {
        super.onResume();

        // The equalizer state is read before it is disabled; onPause relies on this order to
        // restore it.
        equalizerEnabled = getNeutralizerService().isEnabled();
        getNeutralizerService().disableEqualizer();

        requestAudioFocus();
        initAudioSettings();

        // A new timer is built on each resume. It shows the snackbar after HELP_TIMEOUT with no
        // interaction, and onUserInteraction restarts the countdown.
        idlenessTimer = new IdlenessTimer(HELP_TIMEOUT,
                new Runnable() {
                    @Override
                    public void run() {
                        snackbar.show();
                    }
                }
        );
    }

    private void initAudioSettings() {
        initToneGenerator();
        setMaxMusicVolume();
    }

    private void requestAudioFocus() {
        audioManager.requestAudioFocus(audioFocusChangeListener,
                AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
    }

    private void initToneGenerator() {
        toneGenerator = new ToneGenerator();
        toneGenerator.play();
    }

    private void setMaxMusicVolume() {
        // For example, if music was at 5 of a maximum 15, 5 is stored and the stream is set to 15;
        // resetMusicVolume later puts back 5. Flag 0 requests no volume UI or sound.
        musicVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        audioManager.setStreamVolume(
                AudioManager.STREAM_MUSIC,
                audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC), 0);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onWindowFocusChanged(final boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        // Each focus change re-selects the graph value from the static ToneGenerator level index,
        // which may differ from the graph after the activity is recreated.
        graphView.setSelectedValue(ToneGenerator.getLevelIndex());

        // View positions are only valid once the window is laid out, so restored help is shown
        // from here rather than from onCreate, once.
        if (displayHelp) {
            displayHelp = false;
            idlenessTimer.dismiss();
            showHelp();
        }
    }

    private void showHelp() {
        // Items are cleared first, so repeated calls do not stack, and each rectangle is measured
        // from the current layout at call time.
        helpView = helpViewBuilder
                .clearItems()
                .addItem(getFocusRect(knob), 10, getString(R.string.help_knob))
                .addItem(getFocusRect(navigationBar.getNextButton()), 5, getString(R.string
                        .help_next))
                .addItem(getFocusRect(navigationBar.getPreviousButton()), 5, getString(R
                        .string.help_previous))
                .addItem(getFocusRect(graphView), 10, FocusView.FocusShape.OVAL, getString(R
                        .string.help_graph))
                .addItem(getFocusRect(toolbar.getTitleView()), 30, FocusView.FocusShape.OVAL,
                        getString(R.string.help_name))
                .addItem(getFocusRect(toolbar.getIconButton()), 2, getString(R.string.help_icon))
                .addItem(getFocusRect(toolbar.getDeleteButton()), 5, getString(R.string
                        .help_delete))
                .addItem(getFocusRect(toolbar.getSaveButton()), 5, getString(R.string.help_save))
                .show();
    }

    /**
     * Returns the view's bounds relative to the toolbar's window position rather than the window
     * origin. For example, with the toolbar at (0, 48) and a 40×40 view at (100, 300), the result
     * is RectF(100, 252, 140, 292).
     */
    private RectF getFocusRect(final View view) {
        int[] location = new int[2];
        toolbar.getLocationInWindow(location);
        final int xOffset = location[0];
        final int yOffset = location[1];
        location = new int[2];
        view.getLocationInWindow(location);
        final int x = location[0] - xOffset;
        final int y = location[1] - yOffset;
        return new RectF(x, y, x + view.getWidth(), y + view.getHeight());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onUserInteraction() {
        // snackbar is null-checked because interaction can arrive before initSnackbar runs.
        // idlenessTimer, created in onResume, is used without a check.
        if (null != snackbar) {
            snackbar.dismiss();
        }
        idlenessTimer.reset();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onPause() {

        // The timer is stopped first so that the snackbar cannot appear while the activity is
        // paused. The tone is stopped and the volume restored before focus is abandoned, and
        // super.onPause runs last, after which the base class clears the running flag.
        idlenessTimer.dismiss();

        resetAudioSettings();
        abandonAudioFocus();
        if (equalizerEnabled) {
            getNeutralizerService().enableEqualizer();
        }

        super.onPause();
    }

    private void resetAudioSettings() {
        closeToneGenerator();
        resetMusicVolume();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);

        // On recreation, onCreate checks for HelpView.EXTRA_HELP_INDEX to decide whether to
        // redisplay help, so help state is saved only while it is visible.
        outState.putInt(EXTRA_LEVEL_INDEX, ToneGenerator.getLevelIndex());
        profile.save(outState);

        if (isShowingHelp()) {
            helpView.save(outState);
        }
    }

    private void closeToneGenerator() {
        toneGenerator.stop();
    }

    private void resetMusicVolume() {
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, musicVolume, 0);
    }

    private void abandonAudioFocus() {
        audioManager.abandonAudioFocus(audioFocusChangeListener);
    }

    @Override
    public void onBackPressed() {
        // Without edits, back leaves at once. With edits, confirming discard finishes without
        // calling updateProfile.
        if (modified) {
            new MaterialConfirmDialog.Builder(this)
                    .setTitle(getString(R.string.confirm_discard_changes_title))
                    .setMessage(getString(R.string.confirm_discard_changes_message,
                            profile.getName()))
                    .setYesButtonText(getString(R.string.button_discard))
                    .setNoButtonText(getString(R.string.button_cancel))
                    .setYesButtonListener(
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(
                                        final DialogInterface dialog, final int which) {
                                    finish();
                                    dialog.dismiss();
                                }
                            })
                    .setNoButtonListener(new DismissOnClickListener())
                    .show();
        } else {
            finish();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void finish() {
        // The result is RESULT_OK with this profile's id on every path, whether save, delete,
        // discard or unmodified back. The transition animation is set after super.finish.
        setResult(RESULT_OK, new Intent().putExtra(
                Profile.EXTRA_PROFILE_ID, profile.getId()));
        super.finish();
        overridePendingTransition(R.anim.activity_select_profile_in,
                R.anim.activity_edit_profile_out);
    }
}
