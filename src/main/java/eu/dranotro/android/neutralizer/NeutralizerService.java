/*
 * Keeps an audio equalizer matched to a stored profile for the current audio output (speaker,
 * wired earphones or Bluetooth), and gives bound clients an API for profiles and stages. onCreate
 * builds the preferences, DAOs, binder and equalizer manager, then registers receivers for headset
 * and Bluetooth events. Each receiver finds the output, looks up the profile stored for it and
 * activates it, which reapplies the equalizer if it is enabled. The enabled flag and the
 * notification-dismissed flag live in SharedPreferences, so they outlast the service. Every DAO
 * access is bracketed by open and close.
 */
package eu.dranotro.android.neutralizer;

import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Binder;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.util.Log;
import android.util.SparseArray;

import eu.dranotro.android.neutralizer.controller.EqualizerManager;
import eu.dranotro.android.neutralizer.controller.NotificationManager;
import eu.dranotro.android.neutralizer.controller.StagesCollector;
import eu.dranotro.android.neutralizer.db.NeutralizerDatabaseHelper;
import eu.dranotro.android.neutralizer.db.ProfilesDao;
import eu.dranotro.android.neutralizer.db.StagesDao;
import eu.dranotro.android.neutralizer.model.Profile;
import eu.dranotro.android.neutralizer.model.Profile.Output;
import eu.dranotro.android.neutralizer.model.Stage;

public class NeutralizerService extends Service {

    /**
     * Intent actions read by onStartCommand; each one maps to a single binder call.
     */
    public static final String ACTION_DISABLE_NEUTRALIZER = "eu.dranotro.android.neutralizer.DISABLE";
    public static final String ACTION_ENABLE_NEUTRALIZER = "eu.dranotro.android.neutralizer.ENABLE";
    public static final String ACTION_DISMISS_NOTIFICATION = "eu.dranotro.android.neutralizer.DISMISS_NOTIFICATION";

    private static final String LOG_TAG = NeutralizerService.class.getSimpleName();
    private static final String SHARED_PREFERENCES_ENABLED_KEY = "eu.dranotro.android.neutralizer.ENABLED";
    private static final String SHARED_PREFERENCES_NOTIFICATION_DISMISSED_KEY = "eu.dranotro.android.neutralizer.NOTIFICATION_DISMISSED";
    private static final String SHARED_PREFERENCES_NAME = "eu.dranotro.android.neutralizer.SHARED_PREFERENCES";

    private SharedPreferences sharedPreferences;
    private AudioManager audioManager;

    private ProfilesDao profilesDao;
    private StagesDao stagesDao;

    private EqualizerManager equalizerManager;
    private NotificationManager notificationManager;
    private NeutralizerBinder binder;

    /**
     * Set to false only in onCreate, when the EqualizerManager constructor throws;
     * equalizerManager is then null, so every use of it is guarded by this flag.
     */
    private boolean equalizerSupported = true;

    /**
     * Plug and unplug both pass no name, so the output is read again from AudioManager state.
     */
    private BroadcastReceiver headsetReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateActiveProfileFromOutput(null);
        }
    };

    private BroadcastReceiver bluetoothReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.v(LOG_TAG, "Action: " + intent.getAction());

            if (!intent.hasExtra(BluetoothDevice.EXTRA_DEVICE)) {
                Log.v(LOG_TAG, "No bluetooth device provided.");
                // The adapter was switched on or off, so the output is read again without a name.
                updateActiveProfileFromOutput(null);
            } else {
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                Log.v(LOG_TAG, "Bluetooth device: " + device.getName());

                try {
                    // Blocks the thread that delivers the broadcast for one second before the
                    // output is read; an interrupt is only logged and the handler carries on.
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    Log.e(LOG_TAG, "Error waiting for bluetooth device", e);
                }

                // Only a connect event passes the device name. A disconnect passes null, as an
                // adapter state change does above, so getProfileOutput falls back to the A2DP,
                // wired headset and speaker checks.
                String deviceName = BluetoothDevice.ACTION_ACL_CONNECTED.equals(intent.getAction()) ? device.getName() : null;
                updateActiveProfileFromOutput(deviceName);
            }
        }
    };

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent is treated as having no action, so none of the branches below run.
        String action = null;

        if (intent != null) {
            action = intent.getAction();
        }

        Log.v(LOG_TAG, "Action: " + action);

        if (ACTION_DISABLE_NEUTRALIZER.equals(action)) {
            binder.disableEqualizer();
        } else if (ACTION_ENABLE_NEUTRALIZER.equals(action)) {
            binder.enableEqualizer();
        } else if (ACTION_DISMISS_NOTIFICATION.equals(action)) {
            // The flag is stored before clearing, so later updateNotification calls keep the
            // notification cleared instead of posting it again.
            binder.setNotificationDismissed(true);
            notificationManager.clearNotification();
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        sharedPreferences = getSharedPreferences(SHARED_PREFERENCES_NAME, MODE_PRIVATE);

        // Both DAOs share one helper; the binder created next reads profilesDao, so the DAOs must
        // exist first.
        NeutralizerDatabaseHelper databaseHelper = new NeutralizerDatabaseHelper(this);
        profilesDao = new ProfilesDao(databaseHelper);
        stagesDao = new StagesDao(databaseHelper);

        binder = new NeutralizerBinder();

        try {
            // The manager starts from the active profile read through the binder; if this throws
            // UnsupportedOperationException, the service keeps running with all equalizer features
            // off.
            equalizerManager = new EqualizerManager(binder.getActiveProfile());
        } catch (UnsupportedOperationException e) {
            Log.e(LOG_TAG, "Equalizer is not supported", e);
            equalizerManager = null;
            equalizerSupported = false;
        }

        audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        // Must be set before initEqualizer below, whose failure path posts a notification through
        // it.
        notificationManager = NotificationManager.getInstance(this);

        registerReceiver(headsetReceiver, new IntentFilter(Intent.ACTION_HEADSET_PLUG));
        registerReceiver(bluetoothReceiver, new IntentFilter(BluetoothDevice.ACTION_ACL_CONNECTED));
        registerReceiver(bluetoothReceiver, new IntentFilter(BluetoothDevice.ACTION_ACL_DISCONNECTED));
        registerReceiver(bluetoothReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));

        // Reapplies the active profile only when the stored enabled flag is true, and leaves the
        // notification alone.
        binder.initEqualizer();
    }

    /**
     * Unregisters the receivers, each once for all its actions, and frees the equalizer.
     */
    @Override
    public void onDestroy() {
        unregisterReceiver(headsetReceiver);
        unregisterReceiver(bluetoothReceiver);
        // When the equalizer is unsupported the manager is null, so release is skipped.
        if (equalizerSupported) {
            equalizerManager.release();
        }
        super.onDestroy();
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind when a client binds again after all
        // clients have unbound.
        return true;
    }

    /**
     * Maps the current output to a stored profile and activates it. For example, a Bluetooth
     * output with name X is looked up by output and name, while SPEAKER is looked up by output
     * alone; outputName is passed through unchanged, null included. If no profile matches, the
     * active profile and equalizer stay as they were.
     */
    private void updateActiveProfileFromOutput(String outputName) {
        Output output = binder.getProfileOutput(outputName);

        Log.d(LOG_TAG, "Output detected: " + output + " with name: " + outputName);

        profilesDao.open();
        Profile profile;
        if (output != Output.BLUETOOTH) {
            profile = profilesDao.findByOutput(output);
        } else {
            profile = profilesDao.findByOutputAndOutputName(output, outputName);
        }
        profilesDao.close();

        if (profile != null) {
            binder.activateProfile(profile.getId());
            binder.reloadProfilesInView();
        }
    }

    /**
     * Every method reads or writes the outer service's fields, so the binder is only usable once
     * onCreate has set them.
     */
    public class NeutralizerBinder extends Binder {

        private void initEqualizer() {
            if (isEnabled()) {
                enableEqualizer(false);
            }
        }

        public boolean isSupported() {
            return equalizerSupported;
        }

        /**
         * The inserted profile becomes the active one, and activateProfile reapplies the equalizer
         * if it is enabled.
         */
        public Profile createProfile(Profile profile) {
            profilesDao.open();
            Profile createdProfile = profilesDao.insert(profile);
            activateProfile(createdProfile.getId());
            profilesDao.close();

            return createdProfile;
        }

        public SparseArray<Profile> getProfiles() {
            profilesDao.open();
            SparseArray<Profile> profiles = profilesDao.findAll();
            profilesDao.close();

            return profiles;
        }

        public Profile getProfile(int id) {
            profilesDao.open();
            Profile profile = profilesDao.findById(id);
            profilesDao.close();

            return profile;
        }

        /**
         * Disabling first stops the equalizer and stores the enabled flag as false when the active
         * profile is removed; its stages are deleted only if the profile row was deleted.
         */
        public boolean deleteProfile(Profile profile) {
            if (profile.isActive()) {
                disableEqualizer();
            }

            profilesDao.open();
            boolean deleted = profilesDao.delete(profile);
            profilesDao.close();

            if (deleted) {
                stagesDao.open();
                stagesDao.deleteByProfile(profile);
                stagesDao.close();
            }

            return deleted;
        }

        /**
         * Writes exactly STAGES_COUNT stages, taken by position 0 to STAGES_COUNT-1 from the
         * profile's stage array, so that array must hold at least that many. The stages are
         * written even if the profile update then changes zero rows; the returned value is the
         * profile update count.
         */
        public int updateProfile(Profile profile) {
            stagesDao.open();
            for (int index = 0; index < StagesCollector.STAGES_COUNT; index += 1) {
                stagesDao.update(profile.getStages().valueAt(index));
            }
            stagesDao.close();

            profilesDao.open();
            int count = profilesDao.update(profile);
            profilesDao.close();

            return count;
        }

        public Profile getActiveProfile() {
            profilesDao.open();
            Profile profile = profilesDao.findActive();
            profilesDao.close();

            return profile;
        }

        /**
         * Returns the DAO's count, then reapplies the equalizer without updating the notification.
         */
        public int activateProfile(int profileId) {
            profilesDao.open();
            int count = profilesDao.activate(profileId);
            profilesDao.close();

            initEqualizer();

            return count;
        }

        public Stage getStage(Profile profile, int index) {
            stagesDao.open();
            Stage stage = stagesDao.findByProfileAndIndex(profile, index);
            stagesDao.close();

            return stage;
        }

        public Stage getStage(int profileId, int index) {
            stagesDao.open();
            Stage stage = stagesDao.findByProfileIdAndIndex(profileId, index);
            stagesDao.close();

            return stage;
        }

        public void updateStage(Stage stage) {
            stagesDao.open();
            stagesDao.update(stage);
            stagesDao.close();
        }

        /**
         * Defaults to false, so on first run the equalizer stays off until enableEqualizer is
         * called.
         */
        public boolean isEnabled() {
            return sharedPreferences.getBoolean(SHARED_PREFERENCES_ENABLED_KEY, false);
        }

        private void setEnabled(boolean enabled) {
            sharedPreferences.edit().putBoolean(SHARED_PREFERENCES_ENABLED_KEY, enabled).apply();
        }

        /**
         * Reapplies the stored state; enabling also reloads the active profile and refreshes the
         * notification.
         */
        public void updateEqualizer() {
            if (isEnabled()) {
                enableEqualizer();
            } else {
                disableEqualizer();
            }
        }

        public void enableEqualizer() {
            enableEqualizer(true);
        }

        /**
         * Does nothing when unsupported. The flag is stored as true before enabling, so if enable
         * throws it stays true and only the conflict notification is sent. The active profile is
         * passed to the manager as read, even if it is null.
         */
        public void enableEqualizer(boolean updateDisplay) {
            if (equalizerSupported) {
                setEnabled(true);

                Profile profile = getActiveProfile();

                equalizerManager.setProfile(profile);
                try {
                    equalizerManager.enable();
                    if (updateDisplay) {
                        updateNotification();
                    }
                } catch (UnsupportedOperationException e) {
                    Log.e(LOG_TAG, "Another equalizer is active", e);
                    notificationManager.sendAnotherEqualizerActiveNotification();
                }
            }
        }

        /**
         * Stores false before disabling; if disable throws, the flag stays false and the conflict
         * notification is sent instead of an updated one.
         */
        public void disableEqualizer() {
            if (equalizerSupported) {
                setEnabled(false);

                try {
                    equalizerManager.disable();
                    updateNotification();
                } catch (UnsupportedOperationException e) {
                    Log.e(LOG_TAG, "Another equalizer is active", e);
                    notificationManager.sendAnotherEqualizerActiveNotification();
                }
            }
        }

        /**
         * Acts only while SelectProfileActivity reports itself active. SINGLE_TOP with CLEAR_TOP
         * delivers the reload action to the existing instance rather than starting a new one; a
         * cancelled PendingIntent is only logged.
         */
        public void reloadProfilesInView() {
            if (SelectProfileActivity.isActive()) {
                Intent intent = new Intent(getApplicationContext(), SelectProfileActivity.class)
                        .setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP)
                        .setAction(SelectProfileActivity.ACTION_RELOAD_PROFILES_NEUTRALIZER);

                try {
                    PendingIntent.getActivity(getApplicationContext(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT).send();
                    Log.d(LOG_TAG, "Reloaded profiles");
                } catch (PendingIntent.CanceledException e) {
                    Log.e(LOG_TAG, "Failed to reload profiles: " + e);
                }
            }
        }

        /**
         * The checks run in order: a given device name, then A2DP, then wired headset, then
         * speaker. For example, with no name, A2DP off and a wired headset on, the result is
         * EARPHONES. A name is stored on the shared BLUETOOTH enum constant only when one is
         * given, so otherwise that constant keeps the last name set.
         */
        public Output getProfileOutput(String device) {
            Output output;

            if (device != null || audioManager.isBluetoothA2dpOn()) {
                if (device != null) {
                    Output.BLUETOOTH.setOutputName(device);
                }

                output = Output.BLUETOOTH;
            } else if (audioManager.isWiredHeadsetOn()) {
                output = Output.EARPHONES;
            } else {
                output = Output.SPEAKER;
            }

            return output;
        }

        /**
         * Clears the notification while the app is running, after the user dismissed it, or when
         * there is no active profile. Otherwise it posts the notification with the profile when
         * enabled, or with null when disabled.
         */
        public void updateNotification() {
            if (equalizerSupported) {
                Profile profile = getActiveProfile();

                if ((((NeutralizerApplication) getApplicationContext()).isAppRunning())
                        || isNotificationDismissed() || profile == null) {
                    notificationManager.clearNotification();
                } else {
                    notificationManager.sendNotification(isEnabled() ? profile : null);
                }
            }
        }

        /**
         * Defaults to false; the dismiss action in onStartCommand sets it to true.
         */
        public boolean isNotificationDismissed() {
            return sharedPreferences.getBoolean(SHARED_PREFERENCES_NOTIFICATION_DISMISSED_KEY, false);
        }

        public void setNotificationDismissed(boolean notificationDismissed) {
            sharedPreferences.edit().putBoolean(SHARED_PREFERENCES_NOTIFICATION_DISMISSED_KEY, notificationDismissed).apply();
        }
    }
}
