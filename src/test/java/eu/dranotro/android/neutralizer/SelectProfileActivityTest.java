/*
 * Tests the profile list screen against a fresh host per test: rows, active highlighting, the
 * empty state, creating profiles, tapping, swiping to delete, and devices without an equalizer.
 * NATIVE graphics mode lets the swipe test read real pixel colours. list() idles the main looper
 * before every lookup, so pending adapter and layout work has finished before view holders are
 * read.
 */
package eu.dranotro.android.neutralizer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.AudioManager;
import android.media.audiofx.AudioEffect;
import android.os.Looper;
import android.os.Parcel;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import eu.dranotro.android.neutralizer.model.Profile;
import eu.dranotro.android.neutralizer.view.dialogs.MaterialCreateProfileDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowAudioEffect;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SelectProfileActivityTest {

    /**
     * Replaced before each test by startHost, so no profile or service state carries over between
     * tests.
     */
    private Host host;

    @Before
    public void startHost() {
        host = Host.start();
    }

    private static RecyclerView list(Activity activity) {
        Host.idle();
        return activity.findViewById(R.id.list_profiles);
    }

    /**
     * findViewHolderForAdapterPosition returns null for a position that is not laid out, which
     * would throw here.
     */
    private static View row(Activity activity, int position) {
        return list(activity).findViewHolderForAdapterPosition(position).itemView;
    }

    @Test
    public void listShowsTheProfilesWithTheActiveOneHighlighted() {
        host.createProfile("Home", Profile.Output.SPEAKER, null);
        host.createProfile("Phones", Profile.Output.EARPHONES, null);
        // Phones, created second, is expected to be the active row at position 1, so only that row
        // shows its graph and edit button.
        SelectProfileActivity activity = host.launch().get();

        assertEquals(View.GONE, activity.findViewById(R.id.text_view_no_profiles).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.switch_compat).getVisibility());
        assertEquals(2, list(activity).getAdapter().getItemCount());
        View inactive = row(activity, 0);
        View active = row(activity, 1);
        assertEquals("Home", ((TextView) inactive.findViewById(R.id.profile_name)).getText().toString());
        assertEquals(View.GONE, inactive.findViewById(R.id.graph_view).getVisibility());
        assertEquals(View.GONE, inactive.findViewById(R.id.profile_edit).getVisibility());
        assertEquals(View.VISIBLE, active.findViewById(R.id.graph_view).getVisibility());
        assertEquals(View.VISIBLE, active.findViewById(R.id.profile_edit).getVisibility());
    }

    @Test
    public void emptyListShowsTheNoProfilesTextAndNoSwitch() {
        SelectProfileActivity activity = host.launch().get();

        assertEquals(View.VISIBLE, activity.findViewById(R.id.text_view_no_profiles).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.list_profiles).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.progress_bar).getVisibility());
        View toolbarSwitch = activity.findViewById(R.id.switch_compat);
        // The switch passes either when it is absent from the hierarchy or when it is present but
        // not shown.
        assertTrue(toolbarSwitch == null || !toolbarSwitch.isShown());
    }

    @Test
    public void createButtonStoresTheNamedProfileAndOpensTheEditor() {
        ((AudioManager) host.application.getSystemService(Context.AUDIO_SERVICE)).setWiredHeadsetOn(true);
        SelectProfileActivity activity = host.launch().get();

        activity.findViewById(R.id.button_create_profile).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof MaterialCreateProfileDialog);
        EditText name = dialog.findViewById(R.id.profile_name);
        Button ok = dialog.findViewById(R.id.button_ok);
        // With a wired headset on, the dialog proposes "Earphones" as the name and EARPHONES as
        // the output.
        assertEquals("Earphones", name.getText().toString());
        // An empty name must disable OK until a name is typed again.
        name.setText("");
        assertFalse(ok.isEnabled());
        name.setText("Studio");
        // The image click opens a second dialog, the icon grid, which is now the latest dialog.
        // Clicking position 2 selects the icon stored as image index 2.
        dialog.findViewById(R.id.profile_image).performClick();
        GridView icons = ShadowDialog.getLatestDialog().findViewById(R.id.dialog_select_icon_grid_view);
        icons.performItemClick(null, 2, 2);
        ok.performClick();

        // The new profile becomes active with ten stages, the last at 500, and the editor opens
        // with its id in the profileId extra.
        Profile created = host.service.getActiveProfile();
        assertEquals("Studio", created.getName());
        assertEquals(Profile.Output.EARPHONES, created.getOutput());
        assertEquals(2, created.getImageIndex());
        assertEquals(10, created.getStages().size());
        assertEquals(500, created.getStages().valueAt(9).getVolume());
        Intent editor = shadowOf(activity).getNextStartedActivity();
        assertEquals(EditProfileActivity.class.getName(), editor.getComponent().getClassName());
        assertEquals(created.getId(), editor.getIntExtra("profileId", -1));
    }

    @Test
    public void tappingARowActivatesItsProfile() {
        Profile home = host.createProfile("Home", Profile.Output.SPEAKER, null);
        host.createProfile("Phones", Profile.Output.EARPHONES, null);
        SelectProfileActivity activity = host.launch().get();

        // Tapping row 0 moves the active profile from Phones to Home, and the graph moves with it.
        row(activity, 0).performClick();

        assertEquals(home.getId(), host.service.getActiveProfile().getId());
        assertEquals(View.VISIBLE, row(activity, 0).findViewById(R.id.graph_view).getVisibility());
        assertEquals(View.GONE, row(activity, 1).findViewById(R.id.graph_view).getVisibility());
    }

    /**
     * Sends a down event at fromX, then ten moves 100 ms apart in equal steps, and an up at 1100
     * ms only when release is set. Going from 10 to 150, x advances 14 px per step: 24, 38, and so
     * on up to 150. Without the up, the gesture stays in progress so the row can be drawn
     * mid-swipe.
     */
    private static void drag(View view, float y, float fromX, float toX, boolean release) {
        long time = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, fromX, y, 0));
        for (int step = 1; step <= 10; step++) {
            view.dispatchTouchEvent(MotionEvent.obtain(time, time + step * 100, MotionEvent.ACTION_MOVE,
                    fromX + (toX - fromX) * step / 10, y, 0));
        }
        if (release) {
            view.dispatchTouchEvent(MotionEvent.obtain(time, time + 1100, MotionEvent.ACTION_UP, toX, y, 0));
        }
    }

    @Test
    public void swipingARowDrawsTheDeleteStripAndAsksBeforeDeleting() {
        host.createProfile("Home", Profile.Output.SPEAKER, null);
        Profile phones = host.createProfile("Phones", Profile.Output.EARPHONES, null);
        SelectProfileActivity activity = host.launch().get();
        RecyclerView list = list(activity);
        View row = row(activity, 0);
        // This is the vertical centre of row 0 in the list's own coordinates, and every event is
        // sent to the list at this height.
        float y = row.getTop() + row.getHeight() / 2f;

        drag(list, y, 10, 150, false);
        Bitmap bitmap = Bitmap.createBitmap(list.getWidth(), list.getHeight(), Bitmap.Config.ARGB_8888);
        list.draw(new Canvas(bitmap));
        // The pixel at x = 2 on that line lies in the uncovered strip behind the dragged row and
        // must be the delete strip's colour.
        assertEquals(0xFFD32F2F, bitmap.getPixel(2, (int) y));
        // CANCEL ends the unreleased gesture, and idling lets the row settle back before the next
        // drag.
        list.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_CANCEL, 150, y, 0));
        Host.idle();

        // This is a released swipe to the right across almost the whole width. Two seconds of
        // idling let the animation finish and the confirmation dialog appear, naming Home.
        // Answering no keeps both profiles.
        drag(list, y, 10, list.getWidth() - 10, true);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertTrue(((TextView) confirm.findViewById(R.id.dialog_text)).getText().toString().contains("Home"));
        confirm.findViewById(R.id.button_no).performClick();
        assertEquals(2, host.service.getProfiles().size());

        // A full swipe to the left must also ask. Answering yes removes Home, leaving Phones as
        // the only stored and listed profile.
        drag(list, y, list.getWidth() - 10, 10, true);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        ShadowDialog.getLatestDialog().findViewById(R.id.button_yes).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

        assertEquals(1, host.service.getProfiles().size());
        assertEquals(phones.getId(), host.service.getProfiles().keyAt(0));
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals("Phones", ((TextView) row(activity, 0).findViewById(R.id.profile_name)).getText().toString());
    }

    /**
     * A device whose equalizer cannot be created.
     */
    @Implements(AudioEffect.class)
    public static class NoEqualizer extends ShadowAudioEffect {
        /**
         * Returning AudioEffect.ERROR from native setup makes constructing any audio effect fail,
         * so the app sees no equalizer.
         */
        @Implementation
        protected int native_setup(Object effect, String type, String uuid, int priority, int session,
                int deviceType, String deviceAddress, int[] id, Object[] descriptor, Parcel source,
                boolean probe) {
            return AudioEffect.ERROR;
        }
    }

    @Test
    @Config(shadows = NoEqualizer.class)
    public void withoutAnEqualizerTheListSaysSoAndClosesOnItsButton() {
        SelectProfileActivity activity = host.launch().get();

        // The list must show the not-supported dialog at launch, and its only button finishes the
        // activity.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.equalizer_not_supported_title),
                ((TextView) dialog.findViewById(R.id.dialog_title)).getText().toString());
        dialog.findViewById(R.id.button).performClick();
        assertTrue(activity.isFinishing());
    }
}
