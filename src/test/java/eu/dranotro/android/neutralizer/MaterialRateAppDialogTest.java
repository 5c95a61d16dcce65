/*
 * Tests the rate prompt on the profile list by cycling the activity through pause and resume and
 * counting cycles until a new dialog appears. Answering yes opens the store page and no prompt
 * returns within 50 further cycles. Answering later makes the prompt come back after PROMPT_COUNT
 * more resumes.
 */
package eu.dranotro.android.neutralizer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;

import eu.dranotro.android.neutralizer.view.dialogs.MaterialRateAppDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MaterialRateAppDialogTest {

    /**
     * Resumes the list until the rate prompt shows; returns how many resumes that took.
     */
    private static int resumesUntilPrompt(ActivityController<SelectProfileActivity> list, int resumes) {
        // The dialog count taken on entry means only a dialog shown after this call ends the loop.
        // The cap of 50 returns 50 instead of looping forever. Starting from 1, a prompt on the
        // fifth resume makes the loop run four times and return 5.
        int shown = ShadowDialog.getShownDialogs().size();
        while (ShadowDialog.getShownDialogs().size() == shown && resumes < 50) {
            list.pause().resume();
            resumes++;
        }
        return resumes;
    }

    /**
     * Asserts the title so a different latest dialog fails here rather than at a later click.
     */
    private static Dialog prompt(SelectProfileActivity activity) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.rate_app_title),
                ((TextView) dialog.findViewById(R.id.dialog_title)).getText().toString());
        return dialog;
    }

    @Test
    public void theListAsksAtTheSetCountAndRateOpensTheStoreAndStopsAsking() {
        ActivityController<SelectProfileActivity> list = Host.start().launch();
        SelectProfileActivity activity = list.get();

        // Counting starts at 1, treating the resume done by launch as the first.
        assertEquals(MaterialRateAppDialog.PROMPT_COUNT, resumesUntilPrompt(list, 1));
        prompt(activity).findViewById(R.id.button_yes).performClick();

        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=eu.dranotro.android.neutralizer", store.getDataString());
        // A result of 50 means the cap was hit, so no prompt appeared in 50 cycles after rating.
        assertEquals(50, resumesUntilPrompt(list, 0));
    }

    @Test
    public void laterCountsAgainFromZero() {
        ActivityController<SelectProfileActivity> list = Host.start().launch();

        resumesUntilPrompt(list, 1);
        prompt(list.get()).findViewById(R.id.button_no).performClick();

        // After "later" the count restarts from 0 and must again reach PROMPT_COUNT.
        assertEquals(MaterialRateAppDialog.PROMPT_COUNT, resumesUntilPrompt(list, 0));
    }
}
