package com.brilanix.documents;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.brilanix.app.Documents;
import com.brilanix.app.MainActivity;
import com.brilanix.app.Page;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.UUID;

import org.apache.cordova.PluginResult;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class CFDocumentsTest {
    private static final long MAX = 55L * 1024 * 1024;
    private final ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
    private final MainActivity activity = controller.get();
    private final File cache = new File(activity.getCacheDir(), "cf_documents");

    { Robolectric.setupContentProvider(Documents.class, Documents.AUTHORITY); }

    private File file(byte[] bytes) throws Exception {
        File file = File.createTempFile("doc", ".bin", activity.getFilesDir());
        Files.write(file.toPath(), bytes);
        return file;
    }

    /** Opens the picker and answers it as the system would. */
    private PluginResult pick(int resultCode, Uri answer) throws Exception {
        Page page = Page.call(activity, "CFDocuments", "pick");
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.intent.getAction());
        shadowOf(activity).receiveResult(picker.intent, resultCode, new Intent().setData(answer));
        return page.next();
    }

    private static String code(PluginResult result) throws Exception {
        assertEquals(PluginResult.Status.ERROR, result.getStatus());
        return new JSONObject(result.getMessage()).getString("code");
    }

    @Test public void pickCopiesTheDocument() throws Exception {
        File old = new File(cache, UUID.randomUUID() + ".bin");
        assertTrue(cache.mkdirs() && old.createNewFile() && old.setLastModified(System.currentTimeMillis() - 25L * 3600 * 1000));
        byte[] bytes = "report".getBytes();
        PluginResult result = pick(Activity.RESULT_OK, Documents.uri(file(bytes), "a/b\u0001.txt", 6L, "text/plain"));
        JSONObject picked = new JSONObject(result.getMessage());
        assertEquals("a_b_.txt", picked.getString("name"));
        assertEquals("text/plain", picked.getString("mime"));
        assertEquals(6, picked.getLong("size"));
        File copy = new File(picked.getString("path"));
        assertEquals(new File(cache, picked.getString("token") + ".bin"), copy);
        assertArrayEquals(bytes, Files.readAllBytes(copy.toPath()));
        assertFalse(old.exists());
    }

    @Test public void pickAnswersCancelAndFailures() throws Exception {
        assertTrue(new JSONObject(pick(Activity.RESULT_CANCELED, null).getMessage()).getBoolean("cancelled"));
        Page.call(activity, "CFDocuments", "pick");
        assertEquals("picker_busy", code(Page.call(activity, "CFDocuments", "pick").next()));
        activity.loadUrl("index.html");
        assertEquals("file_unreadable", code(pick(Activity.RESULT_OK, Uri.fromFile(file(new byte[]{1})))));
        assertEquals("file_empty", code(pick(Activity.RESULT_OK, Documents.uri(file(new byte[0]), "e", null, null))));
        assertEquals("too_large", code(pick(Activity.RESULT_OK, Documents.uri(file(new byte[]{1}), "big", MAX + 1, null))));
        File big = file(new byte[0]);
        try (RandomAccessFile f = new RandomAccessFile(big, "rw")) { f.setLength(MAX + 1); }
        assertEquals("too_large", code(pick(Activity.RESULT_OK, Documents.uri(big, "big", null, null))));
        assertEquals(0, cache.list().length);
    }

    @Test public void removeDeletesTheCopyOfACanonicalToken() throws Exception {
        String token = new JSONObject(pick(Activity.RESULT_OK, Documents.uri(file(new byte[]{1}), "x", null, null))
                .getMessage()).getString("token");
        assertEquals(PluginResult.Status.OK, Page.call(activity, "CFDocuments", "remove", token).next().getStatus());
        assertEquals(0, cache.list().length);
        assertEquals(PluginResult.Status.OK, Page.call(activity, "CFDocuments", "remove", token).next().getStatus());
        for (String bad : new String[]{token.toUpperCase(), "../" + token, ""}) {
            assertEquals("cache_cleanup", code(Page.call(activity, "CFDocuments", "remove", bad).next()));
        }
    }

    @Test public void openPickOutlivesTheActivityAndEndsOnReset() throws Exception {
        Page.call(activity, "CFDocuments", "pick");
        shadowOf(Looper.getMainLooper()).idle();
        int request = shadowOf(activity).getNextStartedActivityForResult().requestCode;
        MainActivity recreated = controller.recreate().get();
        Uri answer = Documents.uri(file(new byte[]{1, 2}), "x", null, null);
        shadowOf(recreated).callOnActivityResult(request, Activity.RESULT_OK, new Intent().setData(answer));
        for (int i = 0; i < 500 && recreated.resumeResults.isEmpty(); i++) Thread.sleep(10);
        assertEquals(2, new JSONObject(recreated.resumeResults.get(0).getMessage()).getLong("size"));

        Page open = Page.call(recreated, "CFDocuments", "pick");
        recreated.loadUrl("index.html");
        assertEquals("picker_cancelled", code(open.next()));
    }
}
