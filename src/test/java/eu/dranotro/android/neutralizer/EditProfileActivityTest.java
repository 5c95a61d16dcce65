/*
 * Robolectric tests for EditProfileActivity. Each test starts a fresh Host with one speaker
 * profile named Home, opens the editor for it by id, and drives it with clicks, synthetic touches
 * and key events. The assertions read several things: view text, pixels of the graph drawn into a
 * bitmap, the profile stored by the service, and private fields of the activity and ToneGenerator
 * read through reflection. The editor's controller is kept in a field so the teardown can pause an
 * editor that is still resumed.
 */
package eu.dranotro.android.neutralizer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.TextView;

import eu.dranotro.android.neutralizer.controller.ToneGenerator;
import eu.dranotro.android.neutralizer.db.NeutralizerDatabaseHelper;
import eu.dranotro.android.neutralizer.db.StagesDao;
import eu.dranotro.android.neutralizer.model.Profile;
import eu.dranotro.android.neutralizer.view.ProfileIcon;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.time.Duration;

/**
 * Native graphics mode makes graph.draw write real pixels, which getPixel then reads back.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EditProfileActivityTest {

    private Host host;
    private Profile profile;
    /**
     * Overwritten by each open(), so the teardown pauses only the last editor a test built.
     */
    private ActivityController<EditProfileActivity> editor;

    @Before
    public void startHost() {
        host = Host.start();
        // Every test starts from this single profile with default stage volumes; several
        // assertions rely on stage 0 staying at its default 500.
        profile = host.createProfile("Home", Profile.Output.SPEAKER, null);
    }

    @After
    public void stopTone() {
        // Tests that paused the editor themselves leave it not resumed, so it is not paused a
        // second time.
        if (editor != null && editor.get().isResumed()) {
            editor.pause();
        }
    }

    private EditProfileActivity open() {
        // The activity finds the profile through the profileId extra. setup() runs the lifecycle
        // through resume, and idle() then drains tasks posted to the main looper during startup.
        editor = Robolectric.buildActivity(EditProfileActivity.class,
                new Intent(host.application, EditProfileActivity.class).putExtra("profileId", profile.getId())).setup();
        Host.idle();
        return editor.get();
    }

    /**
     * Passing a Class reads a static field (owner null); any other object reads its own instance
     * field. getDeclaredField looks only at the exact class, not its superclasses. Reflection
     * failures become IllegalStateException, so callers need no throws clause.
     */
    private static Object field(Object owner, String name) {
        try {
            Field field = (owner instanceof Class ? (Class<?>) owner : owner.getClass()).getDeclaredField(name);
            field.setAccessible(true);
            return field.get(owner instanceof Class ? null : owner);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Coordinates are local to the view. The up comes 10 ms after the down at the same point, so a
     * widget sees one complete tap.
     */
    private static void touch(View view, float x, float y) {
        long time = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(time, time + 10, MotionEvent.ACTION_UP, x, y, 0));
    }

    /**
     * Dispatching through the activity lets its own key handling, such as volume and back, see the
     * event as it would see a hardware key.
     */
    private static void key(Activity activity, int keyCode) {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
    }

    /**
     * Returns the most recently shown dialog, which is the one this click opened only if the click
     * opened one.
     */
    private static Dialog click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void theGraphShowsTheVolumesAndATouchSelectsItsStage() {
        // Volume 1000 fills stage 0's column, 0 leaves stage 1 empty, and 700 makes stage 3's bar
        // 70% high. The profile is stored before opening, so the editor loads these values.
        profile.getStages().valueAt(0).setVolume((short) 1000);
        profile.getStages().valueAt(1).setVolume((short) 0);
        profile.getStages().valueAt(3).setVolume((short) 700);
        host.service.updateProfile(profile);
        EditProfileActivity activity = open();
        View graph = activity.findViewById(R.id.graph_view);
        Bitmap bitmap = Bitmap.createBitmap(graph.getWidth(), graph.getHeight(), Bitmap.Config.ARGB_8888);
        graph.draw(new Canvas(bitmap));
        // Ten columns of equal width; half a column in lands mid-bar, clear of the gaps on either
        // side.
        int column = graph.getWidth() / 10;
        // Stage 0 is selected on opening, so its full-height bar shows the selected colour two
        // pixels below the top.
        assertEquals(activity.getResources().getColor(R.color.knob_gradient_end), bitmap.getPixel(column / 2, 2));
        // Stage 1 is at volume 0, so mid-height of its column shows the view's background,
        // asserted as knob_background.
        assertEquals(activity.getResources().getColor(R.color.knob_background), bitmap.getPixel(column * 3 / 2, graph.getHeight() / 2));
        // Stage 2 keeps its default volume, so the pixel near its base is in the unselected bar
        // colour.
        assertEquals(activity.getResources().getColor(R.color.knob_gradient_start),
                bitmap.getPixel(column * 5 / 2, graph.getHeight() - 2));

        // x at 3.5 columns falls in stage 3's slot. Selecting it moves the frequency label, the
        // tone's level index and the knob to stage 3.
        touch(graph, column * 3.5f, graph.getHeight() / 2f);

        assertEquals("250.0 Hz", text(activity, R.id.text_frequency));
        assertEquals(3, ToneGenerator.getLevelIndex());
        // The knob text is the volume over ten: 700 reads 70.0.
        assertEquals("70.0", text(activity, R.id.knob_text_view));
    }

    @Test
    public void theFrequencyBarStepsFromTheFirstToTheLastStage() {
        EditProfileActivity activity = open();
        View previous = activity.findViewById(R.id.button_previous_frequency);
        View next = activity.findViewById(R.id.button_next_frequency);
        // Opening selects the first stage, so there is no previous stage and that button is
        // hidden.
        assertEquals("31.5 Hz", text(activity, R.id.text_frequency));
        assertEquals(View.INVISIBLE, previous.getVisibility());

        next.performClick();
        assertEquals("63.0 Hz", text(activity, R.id.text_frequency));
        assertEquals(View.VISIBLE, previous.getVisibility());
        // Eight more clicks from the second stage reach the tenth and last, where next hides and
        // the level index is 9.
        for (int i = 0; i < 8; i++) {
            next.performClick();
        }
        assertEquals("16.0 kHz", text(activity, R.id.text_frequency));
        assertEquals(View.INVISIBLE, next.getVisibility());
        assertEquals(9, ToneGenerator.getLevelIndex());
    }

    @Test
    public void theKnobAndTheVolumeKeysSetTheSelectedStage() {
        EditProfileActivity activity = open();
        activity.findViewById(R.id.button_next_frequency).performClick();
        View knob = activity.findViewById(R.id.volume_knob);

        // Next was clicked once, so this touch sets stage 1: the knob shows 25.0 and the profile
        // holds 250.
        touch(knob, knob.getWidth() * 0.9f, knob.getHeight() / 2f);
        assertEquals("25.0", text(activity, R.id.knob_text_view));
        assertEquals(250, profile(activity).getStages().valueAt(1).getVolume());

        // Two ups and one down give a net step of one unit: 250 becomes 251, shown as 25.1 and
        // pushed to ToneGenerator's static volume.
        key(activity, KeyEvent.KEYCODE_VOLUME_UP);
        key(activity, KeyEvent.KEYCODE_VOLUME_UP);
        key(activity, KeyEvent.KEYCODE_VOLUME_DOWN);
        assertEquals("25.1", text(activity, R.id.knob_text_view));
        assertEquals(251, profile(activity).getStages().valueAt(1).getVolume());
        assertEquals((short) 251, field(ToneGenerator.class, "volume"));
        // Stage 0 keeps its default 500, so the edits reached only the selected stage.
        assertEquals(500, profile(activity).getStages().valueAt(0).getVolume());
    }

    /**
     * Reads the activity's private profile field, where edits show up before any save.
     */
    private static Profile profile(EditProfileActivity activity) {
        return (Profile) field(activity, "profile");
    }

    @Test
    public void aTonePlaysAtFullMusicVolumeWithTheEqualizerOffUntilPause() throws InterruptedException {
        AudioManager audio = (AudioManager) host.application.getSystemService(Context.AUDIO_SERVICE);
        // The music volume is set to 3 and the equalizer turned on first, so the test can see the
        // editor change both and then restore them on pause.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 3, 0);
        host.service.enableEqualizer();

        EditProfileActivity activity = open();
        // The AudioTrack is reached through the activity's toneGenerator field.
        AudioTrack track = (AudioTrack) field(field(activity, "toneGenerator"), "audioTrack");
        assertEquals(AudioTrack.PLAYSTATE_PLAYING, track.getPlayState());
        // While the editor is resumed, music is at its maximum volume and the equalizer is off.
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC), audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertFalse(host.service.isEnabled());

        // Pausing stops the track and brings back volume 3 and the enabled equalizer.
        editor.pause();
        assertEquals(AudioTrack.PLAYSTATE_STOPPED, track.getPlayState());
        assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertTrue(host.service.isEnabled());

        // Each resume starts a playback thread that keeps writing until the next pause.
        for (int i = 0; i < 40; i++) {
            // Forty cycles with 5 ms between them check that the thread started by each resume is
            // alive. The field is read again each time because each resume starts a new thread.
            editor.resume();
            Thread.sleep(5);
            assertTrue(((Thread) field(field(activity, "toneGenerator"), "audioThread")).isAlive());
            editor.pause();
        }
    }

    @Test
    public void theNameAndIconDialogsChangeTheToolbar() {
        EditProfileActivity activity = open();
        // The name dialog opens filled with the current name. Emptying it disables Update, and a
        // non-empty name enables it again.
        Dialog name = click(activity, R.id.profile_name);
        EditText value = name.findViewById(R.id.dialog_input_text);
        Button update = name.findViewById(R.id.button_update);
        assertEquals("Home", value.getText().toString());
        value.setText("");
        assertFalse(update.isEnabled());
        value.setText("Studio");
        update.performClick();
        assertEquals("Studio", text(activity, R.id.profile_name));

        // Discard closes the dialog and leaves the name as it was.
        click(activity, R.id.profile_name).findViewById(R.id.button_discard).performClick();
        assertEquals("Studio", text(activity, R.id.profile_name));

        // The icon grid has one cell per ProfileIcon. Clicking position 4 sets the toolbar image,
        // which the assertion shows to be CAR_SET.
        GridView grid = click(activity, R.id.profile_image).findViewById(R.id.dialog_select_icon_grid_view);
        assertEquals(ProfileIcon.values().length, grid.getAdapter().getCount());
        grid.performItemClick(grid.getAdapter().getView(4, null, grid), 4, 4);
        ImageButton icon = (ImageButton) activity.findViewById(R.id.profile_image);
        assertEquals(ProfileIcon.CAR_SET.getResId(), shadowOf(icon.getDrawable()).getCreatedFromResId());

        // Cancel closes the icon dialog and keeps the icon already chosen.
        click(activity, R.id.profile_image).findViewById(R.id.button_cancel).performClick();
        assertEquals(ProfileIcon.CAR_SET.getResId(), shadowOf(icon.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void saveStoresTheProfileAndTheListShowsIt() {
        // The editor is reached as a user reaches it: launch the list, tap edit on row 0, then
        // build the editor from the intent that the tap started for a result.
        ActivityController<SelectProfileActivity> list = host.launch();
        RecyclerView rows = (RecyclerView) list.get().findViewById(R.id.list_profiles);
        rows.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.profile_edit).performClick();
        ShadowActivity.IntentForResult request = shadowOf(list.get()).getNextStartedActivityForResult();
        editor = Robolectric.buildActivity(EditProfileActivity.class, request.intent).setup();
        EditProfileActivity activity = editor.get();

        Dialog name = click(activity, R.id.profile_name);
        ((EditText) name.findViewById(R.id.dialog_input_text)).setText("Studio");
        name.findViewById(R.id.button_update).performClick();
        click(activity, R.id.profile_image);
        GridView grid = ShadowDialog.getLatestDialog().findViewById(R.id.dialog_select_icon_grid_view);
        // Clicking position 2 with a null view sets image index 2, which is checked after the
        // save.
        grid.performItemClick(null, 2, 2);
        // Next selects stage 1 and volume-down lowers it by one unit, from 500 to 499.
        activity.findViewById(R.id.button_next_frequency).performClick();
        key(activity, KeyEvent.KEYCODE_VOLUME_DOWN);
        Dialog confirm = click(activity, R.id.profile_button_save);
        // The save confirmation names the profile, so it already shows the unsaved name Studio.
        assertTrue(text(confirm, R.id.dialog_text).contains("Studio"));
        confirm.findViewById(R.id.button_yes).performClick();

        // Yes stores the profile, sets RESULT_OK and finishes. The service then returns the new
        // name, icon 2, stage 1 at 499 and an untouched stage 0 at 500.
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Profile saved = host.service.getProfile(profile.getId());
        assertEquals("Studio", saved.getName());
        assertEquals(2, saved.getImageIndex());
        assertEquals(499, saved.getStages().valueAt(1).getVolume());
        assertEquals(500, saved.getStages().valueAt(0).getVolume());
        // The editor's result intent is handed back to the list; after idling, row 0 shows the new
        // name.
        shadowOf(list.get()).receiveResult(request.intent, Activity.RESULT_OK, shadowOf(activity).getResultIntent());
        Host.idle();
        assertEquals("Studio", ((TextView) rows.findViewHolderForAdapterPosition(0).itemView
                .findViewById(R.id.profile_name)).getText().toString());
    }

    /**
     * Dialog form of the text helper above.
     */
    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void deleteRemovesTheProfileAndItsStages() {
        EditProfileActivity activity = open();

        // The delete confirmation's yes finishes the editor and removes the profile.
        click(activity, R.id.profile_button_delete).findViewById(R.id.button_yes).performClick();

        assertTrue(activity.isFinishing());
        assertNull(host.service.getProfile(profile.getId()));
        // A separate StagesDao on its own helper reads the database directly, showing the
        // profile's stage rows are gone too.
        StagesDao stages = new StagesDao(new NeutralizerDatabaseHelper(host.application));
        stages.open();
        assertEquals(0, stages.findByProfileId(profile.getId()).size());
        stages.close();
    }

    @Test
    public void backFinishesAtOnceUnlessSomethingChanged() {
        // With no change, back finishes at once without any dialog.
        EditProfileActivity untouched = open();
        untouched.onBackPressed();
        assertTrue(untouched.isFinishing());

        EditProfileActivity changed = open();
        // One volume-up on the selected stage 0 marks the editor changed, so back asks first. No
        // keeps the editor open; Yes finishes it. Stage 0 in the service still reads 500, so the
        // change was not stored.
        key(changed, KeyEvent.KEYCODE_VOLUME_UP);
        changed.onBackPressed();
        Dialog ask = ShadowDialog.getLatestDialog();
        ask.findViewById(R.id.button_no).performClick();
        assertFalse(changed.isFinishing());
        changed.onBackPressed();
        ShadowDialog.getLatestDialog().findViewById(R.id.button_yes).performClick();
        assertTrue(changed.isFinishing());
        assertEquals(500, host.service.getProfile(profile.getId()).getStages().valueAt(0).getVolume());
    }

    /**
     * Depth-first search for the first TextView whose text equals the given text; returns null
     * when none matches. The help offer is found this way by its text rather than by an id.
     */
    private static TextView find(View view, CharSequence text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return (TextView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void helpIsOfferedAfterFourIdleSecondsAndStepsThroughEightItems() {
        EditProfileActivity activity = open();
        View root = activity.findViewById(R.id.root_layout);
        // At 3.9 s no help offer is showing; another 0.2 s passes the four-second mark and it is
        // shown.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3900));
        assertNull(find(root, activity.getString(R.string.action_help)));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertTrue(find(root, activity.getString(R.string.action_help)).isShown());

        // Accepting shows the help view at its first item, help_knob. Seven Next clicks reach the
        // eighth item, help_save, where the button reads Finish, and one more click hides the
        // view.
        find(root, activity.getString(R.string.button_yes)).performClick();
        View help = activity.findViewById(R.id.help_view);
        Button next = (Button) activity.findViewById(R.id.button_ok);
        assertEquals(View.VISIBLE, help.getVisibility());
        assertEquals(activity.getString(R.string.help_knob), text(activity, R.id.text_view));
        assertEquals("Next", next.getText().toString());
        for (int i = 0; i < 7; i++) {
            next.performClick();
        }
        assertEquals(activity.getString(R.string.help_save), text(activity, R.id.text_view));
        assertEquals("Finish", next.getText().toString());
        next.performClick();
        assertEquals(View.GONE, help.getVisibility());
    }

    @Test
    public void backClosesTheHelpAndARotationKeepsItsStep() {
        EditProfileActivity activity = open();
        // 4.1 s of idling is enough for the help offer to appear.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4100));
        find(activity.findViewById(R.id.root_layout), activity.getString(R.string.button_yes)).performClick();
        // Two clicks move to the third item, help_previous.
        activity.findViewById(R.id.button_ok).performClick();
        activity.findViewById(R.id.button_ok).performClick();

        // After a recreate and a focus change, the help is still visible at the same third item.
        editor.recreate();
        activity = editor.get();
        editor.windowFocusChanged(true);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.help_view).getVisibility());
        assertEquals(activity.getString(R.string.help_previous), text(activity, R.id.text_view));

        // Back hides the help without finishing the activity, and a later focus change does not
        // bring it back.
        key(activity, KeyEvent.KEYCODE_BACK);
        assertEquals(View.GONE, activity.findViewById(R.id.help_view).getVisibility());
        assertFalse(activity.isFinishing());
        editor.windowFocusChanged(true);
        assertEquals(View.GONE, activity.findViewById(R.id.help_view).getVisibility());

        // After a pause and resume the offer appears again, and the tour starts over at the first
        // item. Seven steps in, a recreate keeps the eighth item and its Finish label.
        editor.pause().resume();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4100));
        find(activity.findViewById(R.id.root_layout), activity.getString(R.string.button_yes)).performClick();
        assertEquals(activity.getString(R.string.help_knob), text(activity, R.id.text_view));
        for (int i = 0; i < 7; i++) {
            activity.findViewById(R.id.button_ok).performClick();
        }
        editor.recreate();
        activity = editor.get();
        editor.windowFocusChanged(true);
        assertEquals(activity.getString(R.string.help_save), text(activity, R.id.text_view));
        assertEquals("Finish", ((Button) activity.findViewById(R.id.button_ok)).getText().toString());
    }
}
