/*
 * Runs the whole app under Robolectric and prints what the page would see. It starts MainActivity
 * and drives CFCall, CFDocuments and CFNearby through Page, doing by hand what the system would
 * do: it starts the call service, taps the notification's buttons, answers the picker, installs
 * the Play services package and adds a second phone. Inputs are system properties with defaults,
 * so it runs with none set. Each listen page is opened before the calls whose events it later
 * prints.
 */
package com.brilanix.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;

import com.brilanix.call.CallService;

import java.io.File;
import java.net.URLConnection;

import org.apache.cordova.PluginResult;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;

/**
 * The start: launches MainActivity and makes the page's calls to its three plugins, playing the
 * Android system where Robolectric does not, and prints every result. Input:
 * -Dstate=call state JSON, -Dfile=file to pick, -Droom=room, -Dmessage=text from a second phone.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
    /**
     * Returns the result unchanged, so a call can be wrapped inline, as in print(name,
     * page.next()).
     */
    private static PluginResult print(String call, PluginResult result) {
        System.out.println(call + " -> " + result);
        return result;
    }

    /**
     * Idles the main looper first so posted callbacks run, then drains every queued result without
     * waiting; results that arrive later stay queued for the next drain.
     */
    private static void printAll(String call, Page page) {
        shadowOf(Looper.getMainLooper()).idle();
        for (PluginResult result; (result = page.poll()) != null; ) print(call, result);
    }

    @Test public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        MainActivity phone = Robolectric.buildActivity(MainActivity.class).setup().get();
        System.out.println("MainActivity loaded " + phone.loadedUrl);

        // Call: the notification, and a tap on each of its buttons.
        Page buttons = Page.call(phone, "CFCall", "listen");
        // The default is a muted call titled Room 1; JSON given with -Dstate replaces it whole.
        JSONObject state = new JSONObject(System.getProperty("state", "{\"title\":\"Room 1\",\"muted\":true}"));
        print("CFCall.start", Page.call(phone, "CFCall", "start", state).next());
        // Robolectric records startService without running it, so the intent the plugin queued is
        // taken and the service is created and started with it by hand, with start id 1.
        ServiceController<CallService> service =
                Robolectric.buildService(CallService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        Notification shown = shadowOf(manager).getNotification(4711);
        System.out.println("notification: " + shown.extras.getCharSequence(Notification.EXTRA_TITLE)
                + " / " + shown.extras.getCharSequence(Notification.EXTRA_TEXT));
        for (Notification.Action button : shown.actions) {
            System.out.println("tap " + button.title);
            // Sending the button's PendingIntent only queues another service intent; the next line
            // hands that intent to the running service, which turns it into an event on the listen
            // page.
            button.actionIntent.send();
            service.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
        }
        // The listen page has kept every button event since listen was called, so they are printed
        // only now, in tap order.
        printAll("CFCall.listen", buttons);
        print("CFCall.stop", Page.call(phone, "CFCall", "stop").next());
        service.destroy();
        // Prints null once the notification has been taken down.
        System.out.println("notification after stop: " + shadowOf(manager).getNotification(4711));

        // Documents: the picker answers with the file.
        File file = new File(System.getProperty("file", "README.md"));
        // Registers Documents so the content uri in the picker's answer can be queried and opened.
        Robolectric.setupContentProvider(Documents.class, Documents.AUTHORITY);
        Page pick = Page.call(phone, "CFDocuments", "pick");
        // Idles the looper so the plugin's request for the picker activity has run before it is
        // looked up.
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult picker = shadowOf(phone).getNextStartedActivityForResult();
        // guessContentTypeFromName may return null, and then the uri has no mime parameter and
        // getType returns null.
        shadowOf(phone).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Documents.uri(
                file, file.getName(), file.length(), URLConnection.guessContentTypeFromName(file.getName()))));
        // The pick result's message is JSON, and its token names the cached copy that remove
        // deletes next.
        JSONObject picked = new JSONObject(print("CFDocuments.pick", pick.next()).getMessage());
        print("CFDocuments.remove", Page.call(phone, "CFDocuments", "remove", picked.getString("token")).next());

        // Nearby: a second phone in the same room.
        PackageInfo playServices = new PackageInfo();
        playServices.packageName = "com.google.android.gms";
        // With a package of this name installed, the availability check finds Play services, so
        // available reports true from here on.
        shadowOf(app.getPackageManager()).installPackage(playServices);
        print("CFNearby.available", Page.call(phone, "CFNearby", "available").next());
        // A second MainActivity plays the other phone, since Nearby.getConnectionsClient hands
        // each activity its own client.
        MainActivity other = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Both listen pages are opened before start so the connection events that start causes are
        // kept.
        Page mine = Page.call(phone, "CFNearby", "listen");
        Page theirs = Page.call(other, "CFNearby", "listen");
        String room = System.getProperty("room", "lobby");
        // Both phones join the same room, which lets them find and connect to each other.
        print("CFNearby.start", Page.call(phone, "CFNearby", "start", "Ann", room).next());
        print("other CFNearby.start", Page.call(other, "CFNearby", "start", "Bob", room).next());
        printAll("CFNearby.listen", mine);
        printAll("other CFNearby.listen", theirs);
        print("other CFNearby.send", Page.call(other, "CFNearby", "send", System.getProperty("message", "hello")).next());
        // Drains Ann's page again so the message from the other phone is printed.
        printAll("CFNearby.listen", mine);
        print("CFNearby.stop", Page.call(phone, "CFNearby", "stop").next());
        // The other phone's page now shows Ann's leaving, after her stop.
        printAll("other CFNearby.listen", theirs);
    }
}
