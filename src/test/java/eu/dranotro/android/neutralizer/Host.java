package eu.dranotro.android.neutralizer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Looper;
import android.util.SparseArray;

import com.android.vending.billing.StandInStore;

import eu.dranotro.android.neutralizer.controller.NotificationManager;
import eu.dranotro.android.neutralizer.db.DatabaseManager;
import eu.dranotro.android.neutralizer.model.Profile;
import eu.dranotro.android.neutralizer.model.Stage;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * The host's part of starting the app under Robolectric, as Android would do it: it creates the
 * real NeutralizerService and hands its binder to the app's own bindService, binds the billing
 * stand-in for the store's BIND action, and starts the activities that the app asks for.
 */
public final class Host {

    /**
     * The intent action that the store's billing service is bound with.
     */
    public static final String BILLING_BIND = "com.android.vending.billing.InAppBillingService.BIND";

    public final Application application;
    public final ServiceController<NeutralizerService> serviceController;
    public final NeutralizerService.NeutralizerBinder service;
    public final StandInStore store;

    private Host(String... products) {
        application = RuntimeEnvironment.getApplication();
        ShadowApplication shadowApplication = shadowOf(application);
        serviceController = Robolectric.buildService(NeutralizerService.class).create();
        Intent serviceIntent = new Intent(application, NeutralizerService.class);
        // The service is only created, and onBind is called directly to get the real binder.
        service = (NeutralizerService.NeutralizerBinder) serviceController.get().onBind(serviceIntent);
        ComponentName serviceName = new ComponentName(application, NeutralizerService.class);
        shadowApplication.setComponentNameAndServiceForBindServiceForIntent(serviceIntent, serviceName, service);
        // The application bound the service in its onCreate, before the binder was there.
        idle();
        // Hands the binder to the connections made before it was registered.
        for (ServiceConnection connection : shadowApplication.getBoundServiceConnections()) {
            connection.onServiceConnected(serviceName, service);
        }

        store = new StandInStore(application, products);
        // Registered with the store package set on the intent, so a bind for the BIND action aimed
        // at the store reaches the store object.
        shadowApplication.setComponentNameAndServiceForBindServiceForIntent(
                new Intent(BILLING_BIND).setPackage("com.android.vending"),
                new ComponentName("com.android.vending", StandInStore.class.getName()), store);
    }

    /**
     * Starts the host with the state that a new process has: the app's statics are cleared.
     */
    public static Host start() {
        // By default the store sells the premium product.
        return start("neutralizer_premium");
    }

    /**
     * Starts the host with a store that sells the given products.
     */
    public static Host start(String... products) {
        // Singletons and enum state outlive a test in the same JVM, so they are reset before each
        // new host.
        clear(DatabaseManager.class, "instance");
        clear(NotificationManager.class, "INSTANCE");
        Profile.Output.BLUETOOTH.setOutputName(null);
        return new Host(products);
    }

    /**
     * Creates a profile through the service, as the create dialog does; it becomes the active one.
     */
    public Profile createProfile(String name, Profile.Output output, String outputName) {
        Profile profile = new Profile(new SparseArray<Stage>());
        profile.setName(name);
        profile.setOutput(output);
        profile.setOutputName(outputName);
        return service.createProfile(profile);
    }

    private static void clear(Class<?> type, String name) {
        try {
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Launches LoadingPageActivity as the launcher does, lets its splash time pass and starts the
     * activity that it asked for.
     */
    public ActivityController<SelectProfileActivity> launch() {
        ActivityController<LoadingPageActivity> loading =
                Robolectric.buildActivity(LoadingPageActivity.class).setup();
        // Lets the splash delay pass on the main looper so the activity's delayed start runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(LoadingPageActivity.SPLASH_TIMEOUT));
        return showList(shadowOf(loading.get()).getNextStartedActivity());
    }

    /**
     * Starts SelectProfileActivity for the intent and waits until it has the service.
     */
    public ActivityController<SelectProfileActivity> showList(Intent intent) {
        final ActivityController<SelectProfileActivity> list =
                Robolectric.buildActivity(SelectProfileActivity.class, intent).setup();
        waitFor(new BooleanSupplier() {
            @Override
            public boolean getAsBoolean() {
                // The list hides its progress bar once it has the service.
                return list.get().findViewById(R.id.progress_bar).getVisibility() != android.view.View.VISIBLE;
            }
        });
        return list;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Runs the main looper until the condition holds; background tasks post to it.
     */
    public static void waitFor(BooleanSupplier condition) {
        // The limit is ten seconds of wall time. The 10 ms sleeps let background threads post
        // their results to the looper.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("Timed out");
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
