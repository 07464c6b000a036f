/*
 * Checks the Nearby plugin with several Phone objects, each its own MainActivity with its own
 * listen page, meeting through one shared in-process connections medium. Phone.events idles the
 * main looper and turns queued results into "type name data" strings, recording each connected
 * peer's endpoint id by nick so that later sends can target one phone. Tests cover availability
 * following the Play services package, room matching, sending to everyone or one peer, the size
 * limits, and what stop does to the others.
 */
package com.brilanix.nearby;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.os.Looper;

import com.brilanix.app.MainActivity;
import com.brilanix.app.Page;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.cordova.PluginResult;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CFNearbyTest {
    /** One phone: its activity and the events its page listens to. */
    private static class Phone {
        final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        /**
         * Listening starts when the phone is built, so events from any later start are kept.
         */
        final Page events = Page.call(activity, "CFNearby", "listen");
        /** Endpoint ids of the connected phones, by nick. */
        final Map<String, String> ids = new HashMap<>();

        PluginResult call(String action, Object... args) throws Exception {
            // Waits only for the call's first result.
            return Page.call(activity, "CFNearby", action, args).next();
        }

        /** The events that have come so far, as "type name data". */
        List<String> events() throws Exception {
            shadowOf(Looper.getMainLooper()).idle();
            List<String> seen = new ArrayList<>();
            for (PluginResult r; (r = events.poll()) != null; ) {
                // The result that answers listen itself is NO_RESULT with no JSON, so it is
                // skipped.
                if (r.getStatus() == PluginResult.Status.NO_RESULT) continue;
                JSONObject e = new JSONObject(r.getMessage());
                // A later connected event for the same nick replaces the earlier id.
                if (e.getString("type").equals("connected")) ids.put(e.getString("name"), e.getString("id"));
                // An event with empty data ends in a space, as in "connected Bob ".
                seen.add(e.getString("type") + " " + e.getString("name") + " " + e.getString("data"));
            }
            return seen;
        }
    }

    @Test public void availableFollowsPlayServices() throws Exception {
        Phone phone = new Phone();
        // Before the package is installed, available answers with the string false.
        assertEquals("false", phone.call("available").getMessage());
        PackageInfo gms = new PackageInfo();
        gms.packageName = "com.google.android.gms";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(gms);
        assertEquals("true", phone.call("available").getMessage());
    }

    @Test public void phonesInOneRoomConnectAndOthersAreIgnored() throws Exception {
        Phone ann = new Phone(), bob = new Phone(), eve = new Phone();
        // start answers with JSON whose me field begins cf1|room|nick|, as the next check shows.
        String me = new JSONObject(ann.call("start", "Ann", "red").getMessage()).getString("me");
        assertTrue(me, me.startsWith("cf1|red|Ann|"));
        bob.call("start", "Bob", "red");
        eve.call("start", "Eve", "blue");
        List<String> annSaw = ann.events(), bobSaw = bob.events();
        assertTrue(annSaw.toString(), annSaw.contains("connected Bob "));
        assertTrue(bobSaw.toString(), bobSaw.contains("connected Ann "));
        // Ann also gets a state event naming herself, with data started.
        assertTrue(annSaw.contains("state " + me + " started"));
        // Eve, in room blue, sees only state events and no connection with the red phones.
        for (String seen : eve.events()) assertTrue(seen, seen.startsWith("state"));
        // A room of only blanks is refused with no room.
        assertEquals("no room", new Phone().call("start", "Zed", " ").getMessage());
    }

    @Test public void sendReachesConnectedPhonesAndStopEndsTheMesh() throws Exception {
        Phone ann = new Phone(), bob = new Phone(), cat = new Phone();
        // Sending before start is refused with not started.
        assertEquals("not started", ann.call("send", "hi").getMessage());
        ann.call("start", "Ann", "green");
        bob.call("start", "Bob", "green");
        cat.call("start", "Cat", "green");
        ann.events();
        // With three phones connected, a broadcast reaches the other two, and the message is that
        // count, 2.
        assertEquals("2", ann.call("send", "hello").getMessage());
        assertTrue(bob.events().contains("message Ann hello"));
        assertTrue(cat.events().contains("message Ann hello"));
        // Passing Bob's endpoint id sends to him alone, so the count is 1.
        assertEquals("1", ann.call("send", "psst", ann.ids.get("Bob")).getMessage());
        assertEquals(List.of("message Ann psst"), bob.events());
        // Cat's empty list also shows the earlier drain already took the broadcast.
        assertEquals(List.of(), cat.events());
        assertEquals("size", ann.call("send", "").getMessage());
        // Both empty text and a text of 30721 characters are refused with size.
        assertEquals("size", ann.call("send", new String(new char[30721]).replace('\0', 'a')).getMessage());

        bob.call("stop");
        // Bob's stop reaches Ann as a lost event whose data is disconnected.
        assertTrue(ann.events().contains("lost Bob disconnected"));
        // Ann still has Cat, so one delivery; Bob, stopped, reaches nobody and gets 0 rather than
        // not started.
        assertEquals("1", ann.call("send", "again").getMessage());
        assertEquals("0", bob.call("send", "alone").getMessage());
    }
}
