/*
 * Binds the Play Store in-app billing service when the activity is created and uses it to check
 * billing support, to page through owned one-time purchases looking for the premium product, and
 * to start its purchase. Before buying, it asks for details of the premium product; if none come
 * back, it offers a store page instead of the purchase flow. The buy result returns through
 * onActivityResult, which parses the purchase JSON into InAppPurchaseData and hands it to
 * onItemPurchased for subclasses. The service field is shared state, set and cleared only by the
 * connection callbacks.
 */
package eu.dranotro.android.neutralizer;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.support.annotation.CallSuper;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;
import com.google.gson.Gson;

import eu.dranotro.android.neutralizer.view.dialogs.DismissOnClickListener;
import eu.dranotro.android.neutralizer.view.dialogs.MaterialConfirmDialog;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;

/**
 * In-app billing module, implements communication with AIDL interface for in-app billing
 */
public class InAppBillingActivity extends AbstractNeutralizerActivity {

    private static final String LOG_TAG = InAppBillingActivity.class.getSimpleName();
    private static final String ACTION_IN_APP_BILLING_BIND = "com.android.vending.billing.InAppBillingService.BIND";
    private static final String PACKAGE_IN_APP_BILLING = "com.android.vending";
    private static final String GOOGLE_PLAY_SERVICES_PACKAGE_NAME = "com.google.android.gms";
    private static final String PRODUCT_PREMIUM = "neutralizer_premium";
    /**
     * Tags the purchase flow started by sendPurchasePremiumIntent so that onActivityResult can
     * tell its result apart from other activity results.
     */
    private static final int BILLING_BUY_REQUEST_CODE = 52836;

    protected static final int BILLING_API_VERSION = 3;
    /**
     * Response codes the billing service reports. In this class a reply is compared only against
     * the OK value, either through this constant or through a literal 0.
     */
    protected static final int BILLING_RESULT_OK = 0;
    protected static final int BILLING_RESULT_USER_CANCELED = 1;
    protected static final int BILLING_RESULT_BILLING_UNAVAILABLE = 3;
    protected static final int BILLING_RESULT_ITEM_UNAVAILABLE = 4;
    protected static final int BILLING_RESULT_DEVELOPER_ERROR = 5;
    protected static final int BILLING_RESULT_ERROR = 6;
    protected static final int BILLING_RESULT_ITEM_ALREADY_OWNED = 7;
    protected static final int BILLING_RESULT_ITEM_NOT_OWNED = 8;
    protected static final String BILLING_TYPE_ONE_TIME_PURCHASE = "inapp";
    protected static final String BILLING_TYPE_SUBSCRIPTION = "subs";
    protected static final String BILLING_EXTRA_BUY_INTENT = "BUY_INTENT";
    protected static final String BILLING_EXTRA_INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
    protected static final String BILLING_EXTRA_INAPP_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";
    protected static final String BILLING_EXTRA_INAPP_CONTINUATION_TOKEN = "INAPP_CONTINUATION_TOKEN";
    protected static final String BILLING_EXTRA_RESPONSE_CODE = "RESPONSE_CODE";
    protected static final String BILLING_EXTRA_DETAILS_LIST = "DETAILS_LIST";
    protected static final String BILLING_EXTRA_ITEM_ID_LIST = "ITEM_ID_LIST";

    /**
     * Null until onServiceConnected runs and again after a disconnect. It is volatile because it
     * is written by the connection callbacks and read by the billing methods.
     */
    private volatile IInAppBillingService inAppBillingService;

    private volatile ServiceConnection inAppBillingConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Log.d(LOG_TAG, "In-app billing service connected");
            // Wraps the raw binder in the AIDL proxy, so later calls go to the billing service in
            // the store process.
            inAppBillingService = IInAppBillingService.Stub.asInterface(service);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Log.d(LOG_TAG, "In-app billing service disconnected");
            inAppBillingService = null;
        }
    };

    @Override
    @CallSuper
    protected void onCreate(Bundle savedInstanceState) {
        // Binding is asynchronous, so the service field is still null when onCreate returns. A
        // support check made right away answers false.
        super.onCreate(savedInstanceState);
        // bind billing service
        bindService(new Intent(ACTION_IN_APP_BILLING_BIND).setPackage(PACKAGE_IN_APP_BILLING), inAppBillingConnection, BIND_AUTO_CREATE);
    }

    @Override
    @CallSuper
    protected void onDestroy() {
        super.onDestroy();
        if (inAppBillingService != null) {  // bound service
            unbindService(inAppBillingConnection);  // unbind billing service
        }
    }

    /**
     * Returns true if current platform supports In-App Billing.
     */
    protected final boolean isInAppBillingSupported() throws RemoteException {
        if (inAppBillingService != null) {
            // Asks whether one-time purchases are supported for this package. Only a zero response
            // counts as supported.
            int response = inAppBillingService.isBillingSupported(3, getPackageName(), BILLING_TYPE_ONE_TIME_PURCHASE);
            Log.d(LOG_TAG, "Support response: " + response);
            return response == BILLING_RESULT_OK;
        }
        return false;
    }

    /**
     * Returns true if premium upgrade is purchased
     */
    protected final boolean isPremiumPurchased() throws RemoteException {
        // The billing service reads the field without a null check, so the connection must already
        // be established. A null token asks for the first page of purchases.
        String continuationToken = null;
        do {
            Bundle result = inAppBillingService.getPurchases(3, getPackageName(), BILLING_TYPE_ONE_TIME_PURCHASE, continuationToken);
            int response = result.getInt("RESPONSE_CODE");
            // Any non-zero response ends the search as not purchased, even if later pages were
            // never fetched.
            if (response != 0) {
                return false;
            }
            if (isPremiumPurchased(result)) {
                return true;
            }
            // For example, if the first page comes back with a token and no premium item, a second
            // call passes that token. If the second page has no token, the loop stops and the
            // method returns false.
            continuationToken = result.getString(BILLING_EXTRA_INAPP_CONTINUATION_TOKEN);
        } while (continuationToken != null);

        Log.d(LOG_TAG, "Purchased item not found.");
        return false;
    }

    private boolean isPremiumPurchased(Bundle result) {
        ArrayList<String> purchaseDataList = result.getStringArrayList(BILLING_EXTRA_INAPP_PURCHASE_DATA_LIST);
        // A page without a purchase list counts as no match rather than an error.
        if (purchaseDataList != null) {
            for (String purchaseData : purchaseDataList) {
                Log.d(LOG_TAG, "Purchased item: " + purchaseData);
                InAppPurchaseData data = InAppPurchaseData.parse(purchaseData);
                if (isCorrectPremiumPurchase(data)) {
                    return true;
                }
            }
        }
        return false;
    }

    protected final boolean isCorrectPremiumPurchase(InAppPurchaseData data) {
        // Accepts only a purchased state, a purchase time not later than the device clock, and the
        // exact premium product id. All three must hold.
        return data.isPurchased()
                && !data.isFromFuture()
                && data.isProduct(PRODUCT_PREMIUM);
    }

    protected final void purchasePremium(String developerPayload) throws RemoteException, IntentSender.SendIntentException {
        // The check asks for product details, not a version number. An empty or missing details
        // list leads to the update dialog, and the purchase is not started.
        if (!isGooglePlayServicesUpdated()) {
            // need to update Google Play Services
            requestGooglePlayServicesUpdate();

        } else {
            // send request for premium purchase
            sendPurchasePremiumIntent(developerPayload);
        }
    }

    private void requestGooglePlayServicesUpdate() throws RemoteException {
        // confirm update with user
        new MaterialConfirmDialog.Builder(this)
                .setTitle(getString(R.string.confirm_update_google_play_services_title))
                .setMessage(getString(R.string.confirm_update_google_play_services_message))
                .setYesButtonText(getString(R.string.button_update_google_play_services))
                .setNoButtonText(getString(R.string.button_cancel))
                .setYesButtonListener(new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Only the yes button leads to the store page; the no button just
                        // dismisses the dialog.
                        updateGooglePlayServices();
                    }
                })
                .setNoButtonListener(new DismissOnClickListener())
                .show();
    }

    protected boolean isGooglePlayServicesUpdated() throws RemoteException {
        ArrayList<String> products = new ArrayList<>();
        products.add(PRODUCT_PREMIUM);
        Bundle result = new Bundle();
        result.putStringArrayList(BILLING_EXTRA_ITEM_ID_LIST, products);
        // The request bundle carries the single premium product id, and the reply replaces it. Its
        // response code is only logged; the result depends on whether the details list has any
        // entries.
        result = inAppBillingService.getSkuDetails(3, getPackageName(), BILLING_TYPE_ONE_TIME_PURCHASE, result);
        Log.d(LOG_TAG, "Details result code: " + result.getInt(BILLING_EXTRA_RESPONSE_CODE));
        ArrayList<String> itemsList = result.getStringArrayList(BILLING_EXTRA_DETAILS_LIST);
        if (itemsList != null) {
            for (String item : itemsList) {
                Log.d(LOG_TAG, "ITEM:\n" + item);
            }
            return !itemsList.isEmpty();
        }
        return false;

    }

    protected void updateGooglePlayServices() {
        // send request to update Google Play Services if any
        Intent updateIntent = new Intent(Intent.ACTION_VIEW);
        // The market scheme opens the store listing for the Google Play services package.
        updateIntent.setData(Uri.parse("market://details?id=" + GOOGLE_PLAY_SERVICES_PACKAGE_NAME));
        startActivity(updateIntent);
    }

    private void sendPurchasePremiumIntent(String developerPayload) throws RemoteException, IntentSender.SendIntentException {
        Bundle buyIntentBundle = inAppBillingService.getBuyIntent(3, getPackageName(), PRODUCT_PREMIUM, BILLING_TYPE_ONE_TIME_PURCHASE, developerPayload);
        Log.d(LOG_TAG, "Intent bundle: " + buyIntentBundle.toString());
        PendingIntent pendingIntent = buyIntentBundle.getParcelable(BILLING_EXTRA_BUY_INTENT);
        // If the reply holds no buy intent, nothing is shown and no result will arrive.
        if (pendingIntent != null) {
            Log.d(LOG_TAG, "Intent: " + pendingIntent.toString());
            // Passes an empty fill-in intent and no flag changes. The store's result comes back to
            // onActivityResult with the request code above.
            startIntentSenderForResult(pendingIntent.getIntentSender(), BILLING_BUY_REQUEST_CODE, new Intent(), 0, 0, 0);
        }
    }

    @Override
    @CallSuper
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (BILLING_BUY_REQUEST_CODE == requestCode) {
            Log.d(LOG_TAG, "Purchase result: " + resultCode);
            // Cancelled or failed flows, and results with no data, are dropped silently.
            if (RESULT_OK == resultCode && data != null) {
                // A missing response code reads as 0, the OK code. For example, data holding only
                // purchase JSON reaches onItemPurchased with responseCode 0.
                int responseCode = data.getIntExtra(BILLING_EXTRA_RESPONSE_CODE, 0);
                Log.d(LOG_TAG, "Purchase response: " + responseCode);
                String purchaseData = data.getStringExtra(BILLING_EXTRA_INAPP_PURCHASE_DATA);
                if (purchaseData != null) {
                    onItemPurchased(responseCode, InAppPurchaseData.parse(purchaseData));
                }
            }
        }
    }

    /**
     * Called only when the buy result carried purchase JSON. The base method does nothing, so
     * subclasses must check the response code and purchase themselves.
     */
    protected void onItemPurchased(int responseCode, InAppPurchaseData purchaseData) {
        // to be overridden in subclasses
    }

    /**
     * Mirrors the purchase JSON that the billing service returns. Gson fills each field from the
     * key of the same name.
     */
    public static class InAppPurchaseData {

        public static final int STATE_PURCHASED = 0;
        public static final int STATE_CANCELED = 1;
        public static final int STATE_REFUNDED = 2;

        public String orderId;
        public String packageName;
        public String productId;
        public long purchaseTime;
        public int purchaseState;
        public boolean autoRenewing;
        public String developerPayload;
        public String purchaseToken;

        /**
         * Keys missing from the JSON leave the defaults: null strings, 0 numbers and false. A
         * missing purchaseState therefore reads as purchased.
         */
        public static InAppPurchaseData parse(String data) {
            return new Gson().fromJson(data, InAppPurchaseData.class);
        }

        public boolean isPurchased() {
            return purchaseState == STATE_PURCHASED;
        }

        public boolean isFromFuture() {
            // Compares the current time in epoch milliseconds with purchaseTime. A purchase
            // stamped 1000 ms ahead of the device clock counts as from the future, which makes
            // isCorrectPremiumPurchase reject it.
            return (new Date()).getTime() < purchaseTime;
        }

        public boolean isProduct(String product) {
            // An exact, case-sensitive comparison of the stored product id.
            return productId.equals(product);
        }

    }

}
