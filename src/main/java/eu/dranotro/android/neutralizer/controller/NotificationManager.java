/*
 * Builds and posts the app's status notifications. getInstance shares one instance made from the
 * first context passed in. sendNotification shows the active profile, or a disabled state for
 * null, with a button that toggles the service and a delete intent telling the service it was
 * swiped away. sendAnotherEqualizerActiveNotification posts an error message instead. Both use the
 * same id, so each replaces the other, and clearNotification removes whichever is showing.
 */
package eu.dranotro.android.neutralizer.controller;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.support.annotation.NonNull;
import android.support.v4.app.NotificationCompat;

import eu.dranotro.android.neutralizer.NeutralizerService;
import eu.dranotro.android.neutralizer.R;
import eu.dranotro.android.neutralizer.SelectProfileActivity;
import eu.dranotro.android.neutralizer.model.Profile;

public class NotificationManager {
    /**
     * Every notification here uses this one id, so posting replaces instead of stacking.
     */
    private static final int NOTIFICATION_ID = 0;

    private static volatile NotificationManager INSTANCE = null;
    private final Context context;

    public NotificationManager(Context context) {
        this.context = context;
    }

    public static NotificationManager getInstance(Context context) {
        // Double-checked locking on the volatile field: the lock is taken only while INSTANCE is
        // null, and contexts passed on later calls are ignored.
        if (INSTANCE == null) {
            synchronized (NotificationManager.class) {
                if (INSTANCE == null) {
                    INSTANCE = new NotificationManager(context);
                }
            }
        }
        return INSTANCE;
    }


    public void sendNotification(Profile profile) {
        Notification notification = createNotification(profile);

        issueNotification(notification);

    }

    public void clearNotification(){
        removeNotification();
    }

    private Notification createNotification(Profile profile) {
        return getNotificationBuilder()
                    .setContentTitle(context.getString(R.string.notification_title))
                    .setContentText(getNotificationDescription(profile))
                    .setContentIntent(createContentIntent())
                    .setDeleteIntent(createDismissNotificationIntent())
                    .setAutoCancel(false)
                    .setCategory(NotificationCompat.CATEGORY_STATUS)
                    .addAction(getNotificationAction(profile != null))
                    .build();
    }

    private NotificationCompat.Builder getNotificationBuilder() {
        return new NotificationCompat.Builder(context)
                    .setSmallIcon(R.drawable.ic_notification)
                    .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher));
    }

    @NonNull
    private String getNotificationDescription(Profile profile) {
        return profile != null ? context.getString(R.string.notification_description_enabled_format, profile.getName()) : context.getString(R.string.notification_description_disabled_format);
    }

    @NonNull
    private NotificationCompat.Action getNotificationAction(boolean enabled) {
        return new NotificationCompat.Action(R.drawable.ic_notification,
                context.getString(enabled ? R.string.notification_disable_button_text : R.string.notification_enable_button_text),
                enabled ? createDisableNeutralizerIntent() : createEnableNeutralizerIntent());
    }

    private PendingIntent createContentIntent() {
        Intent resultIntent = new Intent(context, SelectProfileActivity.class)
                .setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP)
                .setAction(SelectProfileActivity.ACTION_OPEN_NEUTRALIZER);
        // FLAG_UPDATE_CURRENT refreshes a matching existing PendingIntent with this intent's data.
        return PendingIntent.getActivity(context, 0, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private PendingIntent createDisableNeutralizerIntent() {
        Intent resultIntent = new Intent(context, NeutralizerService.class)
                .setAction(NeutralizerService.ACTION_DISABLE_NEUTRALIZER);
        // The three service PendingIntents share request code 0, but their actions differ, so the
        // system keeps them as separate intents.
        return PendingIntent.getService(context, 0, resultIntent, 0);
    }

    private PendingIntent createEnableNeutralizerIntent() {
        Intent resultIntent = new Intent(context, NeutralizerService.class)
                .setAction(NeutralizerService.ACTION_ENABLE_NEUTRALIZER);
        return PendingIntent.getService(context, 0, resultIntent, 0);
    }

    private PendingIntent createDismissNotificationIntent() {
        Intent resultIntent = new Intent(context, NeutralizerService.class)
                .setAction(NeutralizerService.ACTION_DISMISS_NOTIFICATION);
        return PendingIntent.getService(context, 0, resultIntent, 0);
    }

    private void removeNotification() {
        android.app.NotificationManager manager = (android.app.NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.cancel(NOTIFICATION_ID);
    }

    private void issueNotification(Notification notification) {
        android.app.NotificationManager manager = (android.app.NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.notify(NOTIFICATION_ID, notification);
    }

    public void sendAnotherEqualizerActiveNotification() {
        Notification notification = getNotificationBuilder()
                    .setContentTitle(context.getString(R.string.another_equalizer_active_title))
                    .setContentText(context.getString(R.string.another_equalizer_active_message))
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(context.getString(R.string.another_equalizer_active_message)))
                    .setContentIntent(createContentIntent())
                    .setCategory(NotificationCompat.CATEGORY_ERROR)
                    .build();

        issueNotification(notification);
    }
}
