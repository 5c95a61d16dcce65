/*
 * Screen that lists equalizer profiles and lets the user activate, edit, delete and create them
 * through the bound NeutralizerService. All setup waits for a ServiceTask. Its runTask builds the
 * toolbar, the list and the create button, then handles the launching intent. Because of that,
 * code that touches the adapter or toolbar checks it for null. Tapping a row activates that
 * profile, the edit action opens EditProfileActivity for a result, and swiping a row asks to
 * delete it. Creating a second profile needs the premium purchase, and a completed purchase
 * reopens the create dialog.
 */
package eu.dranotro.android.neutralizer;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.RemoteException;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.util.AndroidException;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;

import eu.dranotro.android.neutralizer.model.Profile;
import eu.dranotro.android.neutralizer.view.NeutralizerToolbar;
import eu.dranotro.android.neutralizer.view.ProfileItemSwipeCallback;
import eu.dranotro.android.neutralizer.view.ProfileListAdapter;
import eu.dranotro.android.neutralizer.view.dialogs.DismissOnClickListener;
import eu.dranotro.android.neutralizer.view.dialogs.MaterialConfirmDialog;
import eu.dranotro.android.neutralizer.view.dialogs.MaterialCreateProfileDialog;
import eu.dranotro.android.neutralizer.view.dialogs.MaterialInfoDialog;
import eu.dranotro.android.neutralizer.view.dialogs.MaterialRateAppDialog;

public class SelectProfileActivity extends InAppBillingActivity {

    public static final String ACTION_OPEN_NEUTRALIZER = "eu.dranotro.android.neutralizer.OPEN";
    public static final String ACTION_RELOAD_PROFILES_NEUTRALIZER = "eu.dranotro.android.neutralizer.RELOAD_PROFILES";

    public static final int REQUEST_CODE_EDIT_PROFILE = 1;
    private static final String LOG_TAG = SelectProfileActivity.class.getSimpleName();
    /**
     * Static, so isActive answers across instances: it is set in onStart and cleared in onStop by
     * whichever instance reached one of them last.
     */
    private static boolean active = false;

    private ProfileListAdapter profileListAdapter;
    private NeutralizerToolbar toolbar;
    private RecyclerView profilesList;
    private ImageButton createProfileButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.d(LOG_TAG, "Neutralizer app started");

        setContentView(R.layout.activity_select_profile);

        // Every init step below needs the service (the loader, the create button and the switch
        // all query it), so the whole setup runs inside runTask instead of directly in onCreate.
        new ServiceTask() {
            @Override
            protected void runTask(NeutralizerService.NeutralizerBinder neutralizerBinder) {
                if (!getNeutralizerService().isSupported()) {
                    // The info dialog's button finishes the activity; the setup after this block
                    // runs either way.
                    new MaterialInfoDialog.Builder(SelectProfileActivity.this)
                            .setTitle(getString(R.string.equalizer_not_supported_title))
                            .setMessage(getString(R.string.equalizer_not_supported_message))
                            .setButtonListener(new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    finish();
                                }
                            })
                            .show();
                }
                initToolbar();
                initList();
                initButton();

                // The launching intent is handled only after initList, so a reload action finds
                // the adapter already built.
                handleIntent(getIntent());

                // Opening this screen resets the service's dismissed-notification flag to false.
                getNeutralizerService().setNotificationDismissed(false);
            }
        }.execute();
    }

    private void initToolbar() {
        toolbar = (NeutralizerToolbar) findViewById(R.id.toolbar);
        // onResume adds the switch again through updateNeutralizerSwitch.
        toolbar.addNeutralizerSwitch(SelectProfileActivity.this);

        setSupportActionBar(toolbar);
    }

    private void initList() {
        profilesList = (RecyclerView) findViewById(R.id.list_profiles);

        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        profilesList.setLayoutManager(layoutManager);

        profileListAdapter = new ProfileListAdapter.Builder()
                .inContextOf(this)
                .withListener(new ProfileListAdapter.OnActionListener() {
                    @Override
                    public void onAction(Profile profile, ProfileListAdapter.Action action) {
                        switch (action) {
                            case SELECT_PROFILE:
                                // Activation happens in the service; reloading afterwards redraws
                                // the rows so the list reflects the new active profile.
                                selectProfile(profile.getId());
                                reloadProfiles();
                                break;
                            case EDIT_PROFILE:

                                showEditProfile(profile);
                                break;
                        }
                    }
                })
                .withLoader(new ProfileListAdapter.ProfileLoader(getNeutralizerService()) {
                    @Override
                    public void onLoadComplete(int size) {
                        super.onLoadComplete(size);
                        View noProfilesTextView = findViewById(R.id.text_view_no_profiles);
                        // Size 0 shows the empty-state text and hides the list; any other size
                        // does the reverse, and the progress bar is hidden in both cases.
                        noProfilesTextView.setVisibility(size == 0 ? View.VISIBLE : View.GONE);

                        View progressBar = findViewById(R.id.progress_bar);
                        progressBar.setVisibility(View.GONE);
                        profilesList.setVisibility(size == 0 ? View.GONE : View.VISIBLE);
                    }
                })
                .build();
        profilesList.setAdapter(profileListAdapter);
        applySwipeProfileToDelete();

        updateNeutralizerSwitchVisibility();
    }

    private void applySwipeProfileToDelete() {
        ItemTouchHelper.Callback callback = new ProfileItemSwipeCallback(this) {
            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder, int swipeDir) {
                // Only the adapter position is passed on; the profile stays stored until the user
                // confirms in the dialog that deleteProfile opens.
                deleteProfile(viewHolder.getAdapterPosition());
            }
        };

        ItemTouchHelper itemTouchHelper = new ItemTouchHelper(callback);
        itemTouchHelper.attachToRecyclerView(profilesList);
    }

    private void updateNeutralizerSwitchVisibility() {
        // The toolbar switch is shown only while the adapter holds at least one profile.
        toolbar.setNeutralizerSwitchVisible(profileListAdapter.getItemCount() != 0);
    }

    private void initButton() {
        createProfileButton = (ImageButton)findViewById(R.id.button_create_profile);
        createProfileButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (canCreateAnotherProfile())
                    createProfile();
                else
                    askToBuyPremium();
            }
        });
    }

    /**
     * The first profile is free: with 0 stored profiles this is true without asking billing, while
     * 1 or more profiles need isPremium to be true.
     */
    private boolean canCreateAnotherProfile() {
        return getNeutralizerService().getProfiles().size() == 0 || isPremium();
    }

    private boolean isPremium() {
        boolean premium = false;
        // A RemoteException from the billing check is logged and counted as not premium, so the
        // user is offered the purchase.
        try {
            premium = isInAppBillingSupported() && isPremiumPurchased();
        } catch (RemoteException e) {
            Log.e(LOG_TAG, "Error getting purchased products", e);
        }
        return premium;
    }

    private void createProfile() {
        new MaterialCreateProfileDialog.Builder(this)
                .setOutput(getNeutralizerService().getProfileOutput(null))
                .setOKButtonListener(new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Profile profile = ((MaterialCreateProfileDialog)dialog).getProfile();
                        // The profile returned by the service, not the dialog's object, is passed
                        // to showEditProfile, whose intent carries its getId().
                        profile = getNeutralizerService().createProfile(profile);

                        showEditProfile(profile);
                        dialog.dismiss();
                    }
                })
                .setCancelButtonListener(new DismissOnClickListener())
                .show();
    }

    private void askToBuyPremium() {
        new MaterialConfirmDialog.Builder(this)
                .setTitle(getString(R.string.confirm_buy_premium_title))
                .setMessage(getString(R.string.confirm_buy_premium_message))
                .setYesButtonText(getString(R.string.button_buy_premium))
                .setNoButtonText(getString(R.string.button_cancel))
                .setYesButtonListener(new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            // The outcome arrives later through onItemPurchased; an exception
                            // while starting the purchase is only logged.
                            purchasePremium("random-token");
                        } catch (AndroidException e) {
                            Log.e(LOG_TAG, "Error purchasing premium package", e);
                        }

                        dialog.dismiss();
                    }
                })
                .setNoButtonListener(new DismissOnClickListener())
                .show();
    }

    @Override
    protected void onItemPurchased(int responseCode, InAppPurchaseData purchaseData) {
        // Only OK (0) and already owned (7) with a matching premium purchase reopen the create
        // dialog, so a user stopped at the second profile goes straight on to creating it; other
        // codes are ignored.
        switch (responseCode) {
            // billing response codes: OK, item already owned
            case 0:
            case 7:
                if (isCorrectPremiumPurchase(purchaseData)) {
                    createProfile();
                }
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Runs on every return to the screen; before the service task has built the adapter it
        // does nothing.
        reloadProfiles();

        updateNeutralizerSwitch();
        MaterialRateAppDialog.promptRateApp(this);
    }

    private void updateNeutralizerSwitch() {
        // toolbar is assigned only in initToolbar inside the service task, so there is nothing to
        // update before that.
        if (toolbar != null) {
            updateNeutralizerSwitchVisibility();
            toolbar.addNeutralizerSwitch(SelectProfileActivity.this);
        }
    }

    private void showEditProfile(Profile profile) {
        // Only the profile id travels in the intent; the result comes back under
        // REQUEST_CODE_EDIT_PROFILE.
        startActivityForResult(new Intent(this, EditProfileActivity.class)
                .putExtra(Profile.EXTRA_PROFILE_ID, profile.getId()), REQUEST_CODE_EDIT_PROFILE);
        // overridePendingTransition has to follow the start call directly to apply to that
        // transition.
        applyAnimation();
    }



    private void applyAnimation() {
        overridePendingTransition(R.anim.activity_edit_profile_in, R.anim.activity_select_profile_out);
    }

    private boolean deleteProfile(final int position) {
        // Captured before the dialog opens, so the name in the message and the profile deleted are
        // the swiped one even if the list reloads meanwhile.
        final Profile profile = profileListAdapter.getProfileAt(position);

        new MaterialConfirmDialog.Builder(SelectProfileActivity.this)
                    .setTitle(getString(R.string.confirm_delete_profile_title))
                    .setMessage(getString(R.string.confirm_delete_profile_message, profile.getName()))
                    .setYesButtonText(getString(R.string.button_delete))
                    .setNoButtonText(getString(R.string.button_cancel))
                    .setYesButtonListener(new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            getNeutralizerService().deleteProfile(profile);

                            // The row is removed at the swiped position, the list reloaded, and
                            // the switch hidden if that was the last profile.
                            profileListAdapter.notifyItemRemoved(position);
                            reloadProfiles();
                            updateNeutralizerSwitch();

                            dialog.dismiss();
                        }
                    })
                    .setNoButtonListener(new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Cancelling reloads the list so the row the swipe slid away is bound
                            // and shown again.
                            reloadProfiles();

                            dialog.dismiss();
                        }
                    })
                    .show();


        return true;
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.v(LOG_TAG, "RequestCode: " + requestCode);
        switch (requestCode) {
            case REQUEST_CODE_EDIT_PROFILE:
                Log.v(LOG_TAG, "ResultCode: " + resultCode);
                // Only RESULT_OK reloads; any other result leaves the list as it is.
                switch (resultCode) {
                    case RESULT_OK:
                        // -1 means no specific profile, the same value the no-argument
                        // reloadProfiles passes; it stays -1 when data is null or lacks the extra.
                        int profileId = -1;
                        if (data != null) {
                            profileId = data.getIntExtra(Profile.EXTRA_PROFILE_ID, -1);
                        }
                        reloadProfiles(profileId);
                        break;
                }
                break;
            default:
                // Any other request code is left to the superclass.
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // With the notification's SINGLE_TOP and CLEAR_TOP flags, a running instance gets the
        // intent here instead of being recreated.
        handleIntent(intent);
    }

    private void handleIntent(Intent intent) {
        String action = intent.getAction();
        Log.v(LOG_TAG, "Action: " + action);
        // Only the reload action does work; ACTION_OPEN_NEUTRALIZER just brings the screen
        // forward.
        if (ACTION_RELOAD_PROFILES_NEUTRALIZER.equals(action)) {
            reloadProfiles();
        }
    }

    private void reloadProfiles() {
        reloadProfiles(-1);
    }

    private void reloadProfiles(int profileId) {
        // profileListAdapter is assigned only in initList, so calls made before the service task
        // finishes are ignored.
        if (profileListAdapter != null) {
            profileListAdapter.reloadProfiles(profileId);
            updateNeutralizerSwitchVisibility();
        }
    }

    private void selectProfile(int id) {
        Log.d(LOG_TAG, "Selected profile: " + id);
        getNeutralizerService().activateProfile(id);
    }

    @Override
    public void onStart() {
        super.onStart();
        active = true;
    }

    @Override
    public void onStop() {
        super.onStop();
        active = false;
    }

    public static boolean isActive() {
        return active;
    }
}
