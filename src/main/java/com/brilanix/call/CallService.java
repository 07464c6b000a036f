/*
 * Runs the foreground service that keeps an ongoing call notification up, drawn from a shared JSON
 * state that CFCall sets through setState. build turns that state into the title, text,
 * chronometer and three action buttons. Each button fires a PendingIntent back into this service,
 * and onStartCommand turns it into a CFCall.emit event instead of restarting foreground. refresh
 * redraws the notification without touching the service, and stopAll stops the service, cancels
 * the notification and clears running. setState has to come before a start or refresh, because
 * build only reads the stored object.
 */
package com.brilanix.call;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.graphics.drawable.Icon;
import android.os.Build;
import android.os.IBinder;

import org.json.JSONObject;

public class CallService extends Service {
    static final String CHANNEL = "cf_calls";
    static final int NOTIFY_ID = 4711;
    static final String ACTION_START = "com.brilanix.call.START";
    static final String ACTION_MUTE = "com.brilanix.call.MUTE";
    static final String ACTION_DEAF = "com.brilanix.call.DEAF";
    static final String ACTION_LEAVE = "com.brilanix.call.LEAVE";
    /**
     * Set only after startForeground succeeds and cleared by onDestroy and stopAll; CFCall reads
     * it to choose between a refresh and a new start.
     */
    static volatile boolean running = false;
    /**
     * Replaced as a whole by setState; the synchronized accessors guard that swap between the
     * plugin thread and the service.
     */
    private static JSONObject state = new JSONObject();

    static synchronized void setState(JSONObject next) { state = next; }
    static synchronized JSONObject getState() { return state; }
    @Override public IBinder onBind(Intent intent) { return null; }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent is handled as a start. String.valueOf turns a missing action into "null",
        // which matches no button action, so that case also falls through to the start path.
        String action = intent == null ? ACTION_START : String.valueOf(intent.getAction());
        // Button presses only report to the web side and return before startForeground, so the
        // current notification stays as it is until an update arrives.
        if (ACTION_MUTE.equals(action)) { CFCall.emit("mute"); return START_NOT_STICKY; }
        if (ACTION_DEAF.equals(action)) { CFCall.emit("deaf"); return START_NOT_STICKY; }
        if (ACTION_LEAVE.equals(action)) { CFCall.emit("leave"); return START_NOT_STICKY; }
        Notification notification = build(this);
        try {
            // From R on, the microphone foreground service type is declared with the start.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) startForeground(NOTIFY_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE);
            else startForeground(NOTIFY_ID, notification);
            running = true;
        } catch (Throwable e) {
            // If the foreground start is refused, the same notification is still posted plainly
            // and the service stops itself, leaving running false.
            notifyPlain(this, notification);
            stopSelf();
        }
        return START_NOT_STICKY;
    }

    @Override public void onDestroy() {
        running = false;
        super.onDestroy();
    }

    /**
     * Removing the app's task ends the whole call display, the notification included, not only the
     * service.
     */
    @Override public void onTaskRemoved(Intent rootIntent) {
        stopAll(this);
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Reposting under NOTIFY_ID replaces the notification already shown instead of adding a second
     * one.
     */
    static void refresh(Context ctx) { notifyPlain(ctx, build(ctx)); }

    static void stopAll(Context ctx) {
        try { ctx.stopService(new Intent(ctx, CallService.class)); } catch (Throwable ignored) {}
        NotificationManager manager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager != null) manager.cancel(NOTIFY_ID);
        running = false;
    }

    private static void notifyPlain(Context ctx, Notification notification) {
        try {
            NotificationManager manager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
            if (manager != null) manager.notify(NOTIFY_ID, notification);
        } catch (Throwable ignored) {}
    }

    private static int drawable(Context ctx, String name) {
        int id = ctx.getResources().getIdentifier(name, "drawable", ctx.getPackageName());
        // getIdentifier returns 0 for an unknown name, and in that case the app icon is used
        // instead.
        return id != 0 ? id : ctx.getApplicationInfo().icon;
    }

    private static PendingIntent action(Context ctx, String action, int request) {
        Intent intent = new Intent(ctx, CallService.class).setAction(action);
        int flags = PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT;
        return PendingIntent.getService(ctx, request, intent, flags);
    }

    static Notification build(Context ctx) {
        JSONObject st = getState();
        JSONObject labels = st.optJSONObject("labels");
        if (labels == null) labels = new JSONObject();
        boolean muted = st.optBoolean("muted", false);
        boolean deaf = st.optBoolean("deaf", false);
        String title = st.optString("title", "Brilanix");
        String text = st.optString("text", "");
        // Text set in the state wins. Otherwise deaf takes precedence over muted: deaf=true with
        // muted=true gives stateDeaf, and neither flag gives stateOn.
        if (text.isEmpty()) text = deaf
            ? labels.optString("stateDeaf", "Звук и микрофон выключены")
            : muted ? labels.optString("stateMuted", "Микрофон выключен")
            : labels.optString("stateOn", "Микрофон включён");
        NotificationManager manager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The channel is created only when it is absent, so its name comes from the labels at
            // first creation and later label changes do not rename it.
            if (manager != null && manager.getNotificationChannel(CHANNEL) == null) {
                NotificationChannel channel = new NotificationChannel(CHANNEL,
                    labels.optString("channel", "Звонки"), NotificationManager.IMPORTANCE_LOW);
                channel.setShowBadge(false);
                // Low importance and no sound keep updates quiet, and setOnlyAlertOnce below keeps
                // refreshes from alerting again.
                channel.setSound(null, null);
                manager.createNotificationChannel(channel);
            }
            builder = new Notification.Builder(ctx, CHANNEL);
        } else {
            builder = new Notification.Builder(ctx);
            builder.setPriority(Notification.PRIORITY_LOW);
        }
        // A tap brings the app's existing task to the front rather than stacking a new activity on
        // it.
        Intent open = ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName());
        if (open != null) {
            open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            int flags = PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT;
            builder.setContentIntent(PendingIntent.getActivity(ctx, 10, open, flags));
        }
        // Without "since" in the state, each build stamps the current time, so the chronometer
        // restarts on every refresh; passing since keeps the call timer continuous.
        builder.setSmallIcon(drawable(ctx, "cf_call_small"))
            .setContentTitle(title)
            .setContentText(text)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setShowWhen(true)
            .setUsesChronometer(true)
            .setWhen(st.optLong("since", System.currentTimeMillis()))
            .setCategory(Notification.CATEGORY_CALL)
            .setVisibility(Notification.VISIBILITY_PUBLIC);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) builder.setForegroundServiceBehavior(Notification.FOREGROUND_SERVICE_IMMEDIATE);
        // The label key follows the current state: muted selects micOff and unmuted selects micOn.
        // A press only sends MUTE, and the web side decides the new state and sends an update.
        String micLabel = labels.optString(muted ? "micOff" : "micOn", muted ? "Вкл. микрофон" : "Выкл. микрофон");
        String soundLabel = labels.optString(deaf ? "soundOff" : "soundOn", deaf ? "Вкл. звук" : "Выкл. звук");
        builder.addAction(new Notification.Action.Builder(Icon.createWithResource(ctx, drawable(ctx, "cf_call_mic")), micLabel, action(ctx, ACTION_MUTE, 11)).build());
        builder.addAction(new Notification.Action.Builder(Icon.createWithResource(ctx, drawable(ctx, "cf_call_sound")), soundLabel, action(ctx, ACTION_DEAF, 12)).build());
        builder.addAction(new Notification.Action.Builder(Icon.createWithResource(ctx, drawable(ctx, "cf_call_end")), labels.optString("leave", "Выйти"), action(ctx, ACTION_LEAVE, 13)).build());
        return builder.build();
    }
}
