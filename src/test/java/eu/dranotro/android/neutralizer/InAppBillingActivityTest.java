/*
 * Robolectric tests for the premium check that SelectProfileActivity makes when a second profile
 * is requested. Each test starts a Host whose store either sells neutralizer_premium or sells
 * nothing, adds one profile, launches the list and clicks create. Purchase results are injected
 * through onActivityResult as a response code plus a JSON purchase record. The tests then check
 * which dialog was shown last, or call isCorrectPremiumPurchase directly.
 */
package eu.dranotro.android.neutralizer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;

import eu.dranotro.android.neutralizer.InAppBillingActivity.InAppPurchaseData;
import eu.dranotro.android.neutralizer.model.Profile;
import eu.dranotro.android.neutralizer.view.dialogs.MaterialConfirmDialog;
import eu.dranotro.android.neutralizer.view.dialogs.MaterialCreateProfileDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class InAppBillingActivityTest {

    /**
     * Builds a purchase record holding only these three fields; ("x", 0, 5) gives
     * {"productId":"x","purchaseState":0,"purchaseTime":5}.
     */
    private static String purchase(String productId, int state, long time) {
        return "{\"productId\":\"" + productId + "\",\"purchaseState\":" + state
                + ",\"purchaseTime\":" + time + "}";
    }

    /**
     * With one profile already there, the create button goes through the premium check and does
     * not open the create dialog straight away.
     */
    private static SelectProfileActivity listWithOneProfile(Host host) {
        host.createProfile("Home", Profile.Output.SPEAKER, null);
        SelectProfileActivity activity = host.launch().get();
        activity.findViewById(R.id.button_create_profile).performClick();
        return activity;
    }

    /**
     * The activity-level result is always RESULT_OK; the store's outcome travels in the
     * RESPONSE_CODE extra with the purchase record.
     */
    private static void deliver(Activity activity, int requestCode, int response, String data) {
        shadowOf(activity).callOnActivityResult(requestCode, Activity.RESULT_OK,
                new Intent().putExtra("RESPONSE_CODE", response).putExtra("INAPP_PURCHASE_DATA", data));
    }

    @Test
    public void secondProfileNeedsPremiumAndABoughtOneOpensTheCreateDialog() {
        SelectProfileActivity activity = listWithOneProfile(Host.start());
        Dialog offer = ShadowDialog.getLatestDialog();
        assertTrue(offer instanceof MaterialConfirmDialog);
        assertEquals(activity.getString(R.string.confirm_buy_premium_title),
                ((TextView) offer.findViewById(R.id.dialog_title)).getText().toString());

        offer.findViewById(R.id.button_yes).performClick();
        ShadowActivity.IntentSenderRequest buy = shadowOf(activity).getLastIntentSenderRequest();
        assertNotNull(buy.intentSender);

        // The first result, code 1 with purchase time 0, leaves the create dialog closed. The
        // second, code 7 with the current time, opens it.
        deliver(activity, buy.requestCode, 1, purchase("neutralizer_premium", 0, 0));
        assertFalse(ShadowDialog.getLatestDialog() instanceof MaterialCreateProfileDialog);
        deliver(activity, buy.requestCode, 7, purchase("neutralizer_premium", 0, System.currentTimeMillis()));
        assertTrue(ShadowDialog.getLatestDialog() instanceof MaterialCreateProfileDialog);
    }

    @Test
    public void aRecordedPurchaseOpensTheCreateDialogAtOnce() {
        Host host = Host.start();
        // A purchase recorded a second ago is found when create is clicked, so the create dialog
        // opens with no offer first.
        host.store.recordPurchase("neutralizer_premium", System.currentTimeMillis() - 1000);

        listWithOneProfile(host);

        assertTrue(ShadowDialog.getLatestDialog() instanceof MaterialCreateProfileDialog);
    }

    @Test
    public void aStoreWithoutProductDetailsLeadsToTheUpdateDialog() {
        // With no products for sale, accepting the offer leads to the update dialog, and no
        // purchase request is started.
        SelectProfileActivity activity = listWithOneProfile(Host.start(new String[0]));

        ShadowDialog.getLatestDialog().findViewById(R.id.button_yes).performClick();

        assertEquals(activity.getString(R.string.confirm_update_google_play_services_title),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_title)).getText().toString());
        assertEquals(null, shadowOf(activity).getLastIntentSenderRequest());
    }

    @Test
    public void onlyAPurchasedPremiumThatIsNotFromTheFutureCounts() {
        SelectProfileActivity activity = listWithOneProfile(Host.start());
        long now = System.currentTimeMillis();

        // Only neutralizer_premium with state 0 and a time not ahead of now passes. Another
        // product, state 2, or a time one hour ahead (3,600,000 ms) each fail.
        assertTrue(activity.isCorrectPremiumPurchase(InAppPurchaseData.parse(purchase("neutralizer_premium", 0, now))));
        assertFalse(activity.isCorrectPremiumPurchase(InAppPurchaseData.parse(purchase("other", 0, now))));
        assertFalse(activity.isCorrectPremiumPurchase(InAppPurchaseData.parse(purchase("neutralizer_premium", 2, now))));
        assertFalse(activity.isCorrectPremiumPurchase(
                InAppPurchaseData.parse(purchase("neutralizer_premium", 0, now + 3600000))));
    }
}
