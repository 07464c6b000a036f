/*
 * Checks the call plugin and CallService together under Robolectric. The page starts, updates and
 * stops a call through Page; the test then plays Android by building CallService from the start
 * intent the plugin queued, and reads the notification it posts. The tests cover the
 * notification's text, channel, buttons and tap intent, button taps coming back as keep-callback
 * events on the listen page, stop and task removal taking the notification down, and the fallback
 * text and labels following the muted and deaf flags and label overrides.
 */
package com.brilanix.call;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import com.brilanix.app.MainActivity;
import com.brilanix.app.Page;

import org.apache.cordova.PluginResult;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class CFCallTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * JUnit makes a new instance for each test, so each test gets its own freshly set-up activity.
     */
    private final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

    private Notification shown() {
        // Null when nothing is posted under CallService.NOTIFY_ID, which the stop test asserts.
        return shadowOf(app.getSystemService(NotificationManager.class)).getNotification(CallService.NOTIFY_ID);
    }

    /** Android starts the service that the plugin asked for. */
    private ServiceController<CallService> started() {
        // Fails unless the next queued service intent is ACTION_START; Robolectric does not run
        // started services, so the service is created and given start id 1 here.
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(CallService.ACTION_START, intent.getAction());
        return Robolectric.buildService(CallService.class, intent).create().startCommand(0, 1);
    }

    /**
     * Buttons run mic, sound, leave at indexes 0, 1 and 2, the order the tap test expects.
     */
    private static String label(Notification n, int button) { return n.actions[button].title.toString(); }

    @Test public void startShowsTheCallAndUpdateRepostsIt() throws Exception {
        // Only leave gets an override label, so the mic button keeps its built-in text while leave
        // reads Go.
        JSONObject state = new JSONObject("{\"title\":\"Room 1\",\"muted\":true,\"labels\":{\"leave\":\"Go\"}}");
        assertEquals(PluginResult.Status.OK, Page.call(activity, "CFCall", "start", state).next().getStatus());
        started();
        Notification n = shown();
        assertEquals("cf_calls", n.getChannelId());
        assertEquals("Room 1", n.extras.getString(Notification.EXTRA_TITLE));
        // The state has no text, so the body falls back to the muted-microphone phrase because
        // muted is true.
        assertEquals("Микрофон выключен", n.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(3, n.actions.length);
        assertEquals("Вкл. микрофон", label(n, 0));
        assertEquals("Go", label(n, 2));
        // Masks out the other flags so that only the ongoing bit is compared.
        assertEquals(Notification.FLAG_ONGOING_EVENT, n.flags & Notification.FLAG_ONGOING_EVENT);
        assertEquals(MainActivity.class.getName(),
                shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());

        Page.call(activity, "CFCall", "update", new JSONObject("{\"title\":\"Room 2\"}")).next();
        // Update on a running call reposts the notification without queuing another service start.
        assertNull(shadowOf(app).getNextStartedService());
        assertEquals("Room 2", shown().extras.getString(Notification.EXTRA_TITLE));
    }

    @Test public void buttonsReachTheListener() throws Exception {
        Page events = Page.call(activity, "CFCall", "listen");
        // listen answers at once with NO_RESULT, keeping its callback open for later events.
        assertEquals(PluginResult.Status.NO_RESULT, events.next().getStatus());
        Page.call(activity, "CFCall", "start", new JSONObject()).next();
        ServiceController<CallService> service = started();
        Notification before = shown();
        String[] expected = {"mute", "deaf", "leave"};
        for (int i = 0; i < 3; i++) {
            // The PendingIntent only queues a service intent; handing it to the running service
            // with start id 2 is what produces the event.
            before.actions[i].actionIntent.send();
            service.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
            PluginResult event = events.next();
            assertEquals(expected[i], event.getMessage());
            // Keep callback stays true, so the one listen call receives all three button events.
            assertEquals(true, event.getKeepCallback());
        }
        // Taps leave the posted notification as it was.
        assertEquals(before, shown());
    }

    @Test public void stopAndTaskRemovalEndTheCall() throws Exception {
        Page.call(activity, "CFCall", "start", new JSONObject()).next();
        ServiceController<CallService> service = started();
        Page.call(activity, "CFCall", "stop").next();
        assertEquals(CallService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertNull(shown());
        // With the call stopped, update queues ACTION_START again, so update without a running
        // call acts as a start, as started() checks.
        Page.call(activity, "CFCall", "update", new JSONObject()).next();
        service = started();
        assertNotNull(shown());
        // A null intent is passed, and task removal alone ends the call: the notification goes and
        // the running flag clears.
        service.get().onTaskRemoved(null);
        assertNull(shown());
        assertFalse(CallService.running);
    }

    @Test public void fallbackTextAndButtonLabelsFollowTheState() throws Exception {
        // Row three overrides stateMuted and micOff, so a muted call shows M and Unmute while the
        // sound button keeps its default; row four shows that given text wins over the fallback.
        String[][] cases = {
            // state, fallback text, mic button, sound button
            {"{}", "Микрофон включён", "Выкл. микрофон", "Выкл. звук"},
            {"{\"muted\":true,\"deaf\":true}", "Звук и микрофон выключены", "Вкл. микрофон", "Вкл. звук"},
            {"{\"muted\":true,\"labels\":{\"stateMuted\":\"M\",\"micOff\":\"Unmute\"}}", "M", "Unmute", "Выкл. звук"},
            {"{\"text\":\"T\",\"deaf\":true,\"labels\":{\"soundOff\":\"Hear\"}}", "T", "Выкл. микрофон", "Hear"},
        };
        for (String[] c : cases) {
            // setState and build are called directly, with no plugin or service running, so only
            // the text and label choice is under test.
            CallService.setState(new JSONObject(c[0]));
            Notification n = CallService.build(app);
            // The state JSON is the assertion message, so a failure names its row.
            assertEquals(c[0], c[1], n.extras.getString(Notification.EXTRA_TEXT));
            assertEquals(c[0], c[2], label(n, 0));
            assertEquals(c[0], c[3], label(n, 1));
        }
    }
}
