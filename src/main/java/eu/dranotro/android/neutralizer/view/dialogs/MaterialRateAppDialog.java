/*
 * Keeps a call count and a rated flag in a private preferences file, and shows the rating dialog
 * once the count reaches PROMPT_COUNT. The dialog's two buttons write back to that same file. Both
 * values survive restarts, so the countdown carries across launches.
 */
package eu.dranotro.android.neutralizer.view.dialogs;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import eu.dranotro.android.neutralizer.R;

/**
 * Asks the user to rate the app in the store once the prompt has been called a set number of
 * times. Rate stops the asking for good; Later counts again from zero.
 */
public final class MaterialRateAppDialog {

    /**
     * Number of calls at which the dialog first appears; with 10, the tenth call is the first to
     * show it.
     */
    public static final int PROMPT_COUNT = 10;

    private static final String SHARED_PREFERENCES_NAME = "eu.dranotro.android.neutralizer.RATE_APP";
    private static final String COUNT_KEY = "count";
    private static final String RATED_KEY = "rated";

    private MaterialRateAppDialog() {
    }

    public static void promptRateApp(final Activity activity) {
        final SharedPreferences preferences =
                activity.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (preferences.getBoolean(RATED_KEY, false)) {
            return;
        }
        // The count is saved before the threshold check, so every call below the threshold still
        // moves it forward. Example: a stored 9 becomes 10, which is not below 10, so the dialog
        // shows.
        int count = preferences.getInt(COUNT_KEY, 0) + 1;
        preferences.edit().putInt(COUNT_KEY, count).apply();
        // Until a button resets the count or sets the flag, the count stays at or above the
        // threshold, so every later call shows the dialog again.
        if (count < PROMPT_COUNT) {
            return;
        }

        new MaterialConfirmDialog.Builder(activity)
                .setTitle(activity.getString(R.string.rate_app_title))
                .setMessage(activity.getString(R.string.rate_app_message))
                .setYesButtonText(activity.getString(R.string.button_rate))
                .setNoButtonText(activity.getString(R.string.button_later))
                .setYesButtonListener(new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Once this flag is set, every later call returns at the first check
                        // without counting.
                        preferences.edit().putBoolean(RATED_KEY, true).apply();
                        activity.startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse("market://details?id=" + activity.getPackageName())));
                        dialog.dismiss();
                    }
                })
                .setNoButtonListener(new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Back at zero, the dialog next appears after another PROMPT_COUNT calls.
                        preferences.edit().putInt(COUNT_KEY, 0).apply();
                        dialog.dismiss();
                    }
                })
                .show();
    }
}
