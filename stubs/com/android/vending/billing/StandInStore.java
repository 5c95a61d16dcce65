// Stand-in for the Play store's billing service, which is a host service and not rebuilt here. It
// sells the products given to it and answers unpaid: nothing is owned unless a test records a
// purchase itself.
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class StandInStore extends IInAppBillingService.Stub {

    public static final String ACTION_PURCHASE = "com.android.vending.billing.PURCHASE";

    private final Context context;
    private final List<String> products;
    private final ArrayList<String> purchases = new ArrayList<>();

    public StandInStore(Context context, String... products) {
        this.context = context;
        this.products = Arrays.asList(products);
    }

    /**
     * For a test's own use only: records a purchase of the product at the given time.
     */
    public void recordPurchase(String productId, long purchaseTime) {
        purchases.add(json("productId", productId, "purchaseState", 0, "purchaseTime", purchaseTime));
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        return "inapp".equals(type) ? 0 : 3;
    }

    @Override
    public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        ArrayList<String> details = new ArrayList<>();
        for (String productId : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
            if (products.contains(productId)) {
                // Details carry only productId and type here, while the Play service's JSON also
                // holds price, title and description.
                details.add(json("productId", productId, "type", type));
            }
        }
        Bundle result = new Bundle();
        result.putInt("RESPONSE_CODE", 0);
        result.putStringArrayList("DETAILS_LIST", details);
        return result;
    }

    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
            String developerPayload) {
        Intent purchase = new Intent(ACTION_PURCHASE).putExtra("productId", sku)
                .putExtra("developerPayload", developerPayload);
        Bundle result = new Bundle();
        result.putInt("RESPONSE_CODE", 0);
        result.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0, purchase, 0));
        return result;
    }

    @Override
    public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        Bundle result = new Bundle();
        result.putInt("RESPONSE_CODE", 0);
        // Neither INAPP_PURCHASE_ITEM_LIST nor INAPP_PURCHASE_SIGNATURE_LIST is filled, unlike the
        // Play service, and the continuation token is ignored.
        result.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<>(purchases));
        return result;
    }

    private static String json(Object... pairs) {
        JSONObject object = new JSONObject();
        try {
            for (int i = 0; i < pairs.length; i += 2) {
                object.put((String) pairs[i], pairs[i + 1]);
            }
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return object.toString();
    }
}
