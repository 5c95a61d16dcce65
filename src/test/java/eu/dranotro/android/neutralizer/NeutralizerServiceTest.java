/*
 * Drives the equalizer service through a shadowed device equalizer and checks several paths. These
 * include the toolbar switch and the levels written to the bands, the notification and its
 * actions, and the warning when the effect cannot be enabled. They also include switching profiles
 * when the audio output changes, and the boot receiver. Each new Equalizer replaces the shadow's
 * static last, and levels() reads the band levels back through that instance. Tests therefore read
 * levels only after the service has created its equalizer.
 */
package eu.dranotro.android.neutralizer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.PendingIntent;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.media.AudioManager;
import android.media.audiofx.AudioEffect;
import android.media.audiofx.Equalizer;

import eu.dranotro.android.neutralizer.model.Profile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowEqualizer;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.List;
import java.util.Optional;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = NeutralizerServiceTest.DeviceEqualizer.class)
public class NeutralizerServiceTest {

    /**
     * A device equalizer with five bands, the first starting at 0 Hz as some devices report, and a
     * level range of -1500..1500 mB.
     */
    @Implements(Equalizer.class)
    public static class DeviceEqualizer extends ShadowEqualizer {
        /**
         * Each row is the {low, high} edge of one band in milliHertz, the unit
         * Equalizer.getBandFreqRange uses. The first band runs from 0 to 120 Hz.
         */
        private static final int[][] BANDS = {
                {0, 120000}, {120000, 460000}, {460000, 1800000}, {1800000, 7000000}, {7000000, 20000000}};

        /**
         * Static and overwritten by each new shadow's initializer, so it always points at the most
         * recently created Equalizer.
         */
        static DeviceEqualizer last;

        /**
         * Injected by Robolectric, so levels() reads through the real Equalizer API backed by this
         * shadow.
         */
        @RealObject
        Equalizer equalizer;

        {
            last = this;
        }

        @Override
        protected Optional<ByteBuffer> getDefaultParameter(ByteBuffer parameter) {
            ByteBuffer value = ByteBuffer.allocate(8).order(ByteOrder.nativeOrder());
            // The parameter buffer holds the parameter id at byte 0 and, for band queries, the
            // band index at byte 4. Reading a native-order duplicate leaves the caller's buffer
            // position and order untouched.
            switch (parameter.duplicate().order(ByteOrder.nativeOrder()).getInt(0)) {
                case Equalizer.PARAM_LEVEL_RANGE:
                    // The level range is given in millibels as two native-order shorts.
                    value.putShort((short) -1500).putShort((short) 1500);
                    break;
                case Equalizer.PARAM_BAND_FREQ_RANGE:
                    int band = parameter.duplicate().order(ByteOrder.nativeOrder()).getInt(4);
                    // A band index outside 0..4 would throw ArrayIndexOutOfBoundsException here.
                    value.putInt(BANDS[band][0]).putInt(BANDS[band][1]);
                    break;
                default:
                    // Any other parameter keeps ShadowEqualizer's default answer.
                    return super.getDefaultParameter(parameter);
            }
            // flip sets the limit to the bytes written and the position to 0, so the caller reads
            // from the start.
            value.flip();
            return Optional.of(value);
        }

        /**
         * Reads one level per BANDS row. This throws a NullPointerException if no Equalizer has
         * been created yet.
         */
        static short[] levels() {
            short[] levels = new short[BANDS.length];
            for (short band = 0; band < BANDS.length; band++) {
                levels[band] = last.equalizer.getBandLevel(band);
            }
            return levels;
        }
    }

    /**
     * Overwrites the first volumes.length stage volumes in key order and saves them through the
     * service. With no volumes given, the stages keep the volumes they were created with.
     */
    private static Profile profile(Host host, String name, Profile.Output output, String outputName, int... volumes) {
        Profile profile = host.createProfile(name, output, outputName);
        for (int i = 0; i < volumes.length; i++) {
            profile.getStages().valueAt(i).setVolume((short) volumes[i]);
        }
        host.service.updateProfile(profile);
        return profile;
    }

    /**
     * Returns only the first posted notification, or null when none is posted. The tests use the
     * null to check that the notification is gone.
     */
    private static Notification notification(Host host) {
        List<Notification> all = shadowOf((android.app.NotificationManager)
                host.application.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        return all.isEmpty() ? null : all.get(0);
    }

    /**
     * Takes the Intent saved inside the PendingIntent and hands it straight to the service as a
     * start command, rather than firing the PendingIntent.
     */
    private static void send(Host host, PendingIntent intent) {
        host.serviceController.withIntent(shadowOf(intent).getSavedIntent()).startCommand(0, 1);
    }

    @Test
    public void theToolbarSwitchAppliesTheActiveProfileToTheBandsAndTurnsThemOff() {
        Host host = Host.start();
        Profile flat = profile(host, "Flat", Profile.Output.SPEAKER, null);
        // Ten volumes fall from 1000 to 300, making a curve that is high at the low stages. Bass,
        // created last, is the profile the switch is expected to apply.
        profile(host, "Bass", Profile.Output.EARPHONES, null, 1000, 900, 800, 600, 500, 500, 400, 300, 300, 300);
        ActivityController<SelectProfileActivity> list = host.launch();

        list.get().findViewById(R.id.switch_compat).performClick();
        short[] bass = DeviceEqualizer.levels();
        assertTrue(host.service.isEnabled());
        // Because Bass falls from the low stages to the high ones, each low device band must sit
        // above the matching high band.
        assertTrue(bass[0] > bass[4]);
        assertTrue(bass[1] > bass[3]);

        // Flat keeps its default volumes, so both ends must come out equal and below Bass's first
        // band.
        host.service.activateProfile(flat.getId());
        short[] levels = DeviceEqualizer.levels();
        assertTrue(levels[0] < bass[0]);
        assertEquals(levels[0], levels[4]);

        // The enabled state must still hold for a second Host.start().
        Host second = Host.start();
        assertTrue(second.service.isEnabled());

        list.get().findViewById(R.id.switch_compat).performClick();
        assertFalse(host.service.isEnabled());
        // Switching off must reset every band to 0 mB.
        for (short level : DeviceEqualizer.levels()) {
            assertEquals(0, level);
        }
    }

    @Test
    public void theNotificationShowsTheStateAndItsActionsReachTheService() {
        Host host = Host.start();
        profile(host, "Home", Profile.Output.SPEAKER, null);

        // Enabling posts a notification naming the active profile, with a single Disable action.
        host.service.enableEqualizer();
        Notification enabled = notification(host);
        assertEquals("Enabled with Home", enabled.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(1, enabled.actions.length);
        assertEquals("Disable", enabled.actions[0].title.toString());

        // The one action toggles the service. After disabling, the same slot carries the action
        // that re-enables it.
        send(host, enabled.actions[0].actionIntent);
        assertFalse(host.service.isEnabled());
        Notification disabled = notification(host);
        assertEquals("Disabled", disabled.extras.getString(Notification.EXTRA_TEXT));
        send(host, disabled.actions[0].actionIntent);
        assertTrue(host.service.isEnabled());

        // Firing deleteIntent is the user dismissing the notification. Afterwards, even a state
        // change must not post a new one.
        send(host, notification(host).deleteIntent);
        assertNull(notification(host));
        host.service.disableEqualizer();
        assertNull(notification(host));

        // Opening the list clears the dismissed flag.
        host.launch();
        assertFalse(host.service.isNotificationDismissed());
    }

    @Test
    public void noNotificationWhileAScreenIsInFrontAndAWarningWhenAnotherEqualizerHoldsTheOutput() {
        Host host = Host.start();
        profile(host, "Home", Profile.Output.SPEAKER, null);
        // While the list is resumed, enabling posts no notification. list.pause() then moves the
        // screen to the background so the warning can be posted.
        ActivityController<SelectProfileActivity> list = host.launch();
        host.service.enableEqualizer();
        assertNull(notification(host));
        list.pause();

        // The shadowed effect is made to report ERROR_INVALID_OPERATION, which the service must
        // show as another equalizer holding the output.
        DeviceEqualizer.last.setErrorCode(AudioEffect.ERROR_INVALID_OPERATION);
        host.service.enableEqualizer();

        assertEquals(host.application.getString(R.string.another_equalizer_active_title),
                notification(host).extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void theOutputActivatesTheProfileMadeForItAndReloadsTheList() {
        Host host = Host.start();
        Profile home = profile(host, "Home", Profile.Output.SPEAKER, null);
        Profile phones = profile(host, "Phones", Profile.Output.EARPHONES, null);
        Profile car = profile(host, "Car", Profile.Output.BLUETOOTH, "Car kit");
        ActivityController<SelectProfileActivity> list = host.launch();

        ((AudioManager) host.application.getSystemService(Context.AUDIO_SERVICE)).setWiredHeadsetOn(true);
        // The headset-plug broadcast, sent with the wired headset flagged on, must activate the
        // EARPHONES profile. Host.idle() runs the receivers before the assertion.
        host.application.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG));
        Host.idle();
        assertEquals(phones.getId(), host.service.getActiveProfile().getId());

        // The Car profile is matched by device name, so any address works.
        BluetoothDevice device = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
        shadowOf(device).setName("Car kit");
        host.application.sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_CONNECTED)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        Host.idle();
        assertEquals(car.getId(), host.service.getActiveProfile().getId());
        ((AudioManager) host.application.getSystemService(Context.AUDIO_SERVICE)).setBluetoothA2dpOn(true);
        // With A2DP on, the current output must be the Bluetooth device, named after the connected
        // device.
        assertEquals("Car kit", host.service.getProfileOutput(null).getOutputName());
        ((AudioManager) host.application.getSystemService(Context.AUDIO_SERVICE)).setBluetoothA2dpOn(false);
        ((AudioManager) host.application.getSystemService(Context.AUDIO_SERVICE)).setWiredHeadsetOn(false);
        // With both the headset and A2DP off, the disconnect must fall back to the SPEAKER profile
        // Home.
        host.application.sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        Host.idle();
        assertEquals(home.getId(), host.service.getActiveProfile().getId());

        // Each output switch also starts the list with the reload action through the application.
        // Delivering that intent must redraw row 0, Home, as the active row with its graph.
        Intent reload = shadowOf(host.application).getNextStartedActivity();
        assertEquals(SelectProfileActivity.ACTION_RELOAD_PROFILES_NEUTRALIZER, reload.getAction());
        list.newIntent(reload);
        Host.idle();
        android.support.v7.widget.RecyclerView rows =
                (android.support.v7.widget.RecyclerView) list.get().findViewById(R.id.list_profiles);
        assertEquals(android.view.View.VISIBLE,
                rows.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.graph_view).getVisibility());
    }

    @Test
    public void theBootBroadcastReachesTheAppWhichStartsAndBindsTheService() {
        Host host = Host.start();

        // The manifest must route BOOT_COMPLETED to StartOnBootReceiver. The test also checks that
        // the service was started and that the application holds the same instance the host uses.
        List<ResolveInfo> receivers = host.application.getPackageManager()
                .queryBroadcastReceivers(new Intent(Intent.ACTION_BOOT_COMPLETED), 0);
        assertEquals(StartOnBootReceiver.class.getName(), receivers.get(0).activityInfo.name);
        Intent started = shadowOf(host.application).getNextStartedService();
        assertEquals(NeutralizerService.class.getName(), started.getComponent().getClassName());
        assertTrue(((NeutralizerApplication) host.application).getNeutralizerService() == host.service);
    }
}
