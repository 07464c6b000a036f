/*
 * Lets the web side pick one document through the system picker, receive a private cache copy of
 * it, and later remove that copy by its token. execute("pick") claims the single pending slot and
 * launches ACTION_OPEN_DOCUMENT on the main thread. onActivityResult checks the result and hands
 * the URI to copySelected on the thread pool, which reads metadata, prunes old cache files and
 * copies through CFDocumentIO. Every completion goes through finish, which answers the pending
 * callback once and clears the slot. The saved-state hooks carry an open pick across activity
 * recreation.
 */
package com.brilanix.documents;

import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.OpenableColumns;

import java.io.File;
import java.util.UUID;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CFDocuments extends CordovaPlugin {
    private static final int PICK_REQUEST = 6193;
    /**
     * 55 MiB, or 57,671,680 bytes, checked against the reported size and again against the bytes
     * actually copied.
     */
    private static final long MAX_BYTES = 55L * 1024L * 1024L;
    /**
     * Holds at most one open pick and is guarded by this object's lock.
     */
    private CallbackContext pending;

    private File directory() throws Exception {
        File dir = new File(cordova.getContext().getCacheDir(), "cf_documents");
        if (!dir.isDirectory() && !dir.mkdirs()) throw new Exception("cache");
        return dir;
    }
    private JSONObject error(String code) {
        JSONObject json = new JSONObject();
        try { json.put("code", code); } catch (JSONException ignored) {}
        return json;
    }
    private synchronized boolean finish(CallbackContext cb, JSONObject result, String code) {
        // The identity check makes completion one-shot: a late copy, a reset or a replaced
        // callback gets false and sends nothing.
        if (pending != cb) return false;
        pending = null;
        if (code == null) cb.success(result); else cb.error(error(code));
        return true;
    }

    @Override public boolean execute(String action, JSONArray args, final CallbackContext cb)
            throws JSONException {
        if ("pick".equals(action)) {
            synchronized (this) {
                // A second pick while one is open is rejected at once instead of replacing the
                // first callback.
                if (pending != null) { cb.error(error("picker_busy")); return true; }
                pending = cb;
            }
            // The activity is launched on the main looper, and a failure there completes the pick
            // with picker_unavailable.
            new Handler(Looper.getMainLooper()).post(() -> {
                try {
                    Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                    intent.addCategory(Intent.CATEGORY_OPENABLE);
                    intent.setType("*/*");
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    cordova.startActivityForResult(this, intent, PICK_REQUEST);
                } catch (Exception e) { finish(cb, null, "picker_unavailable"); }
            });
            return true;
        }
        if ("remove".equals(action)) {
            final String token = args.optString(0, "");
            cordova.getThreadPool().execute(() -> {
                try {
                    // Round-tripping through UUID accepts only the canonical lowercase form that
                    // randomUUID produces: "../x" throws, and "1-1-1-1-1" parses but prints
                    // differently.
                    if (!UUID.fromString(token).toString().equals(token)) throw new Exception("token");
                    File file = new File(directory(), token + ".bin");
                    // A missing file counts as success, so repeating a remove still succeeds.
                    if (file.exists() && !file.delete()) throw new Exception("delete");
                    cb.success();
                } catch (Exception e) { cb.error(error("cache_cleanup")); }
            });
            return true;
        }
        return false;
    }

    @Override public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != PICK_REQUEST) return;
        CallbackContext cb;
        // Read under the lock but not cleared here; finish does the clearing, so only one path
        // answers.
        synchronized (this) { cb = pending; }
        if (cb == null) return;
        // Any result other than OK, including the user backing out, succeeds with {cancelled:true}
        // rather than an error.
        if (resultCode != android.app.Activity.RESULT_OK) {
            JSONObject cancelled = new JSONObject();
            try { cancelled.put("cancelled", true); } catch (JSONException ignored) {}
            finish(cb, cancelled, null);
            return;
        }
        Uri uri = data == null ? null : data.getData();
        // Only content URIs are accepted; a file URI or missing data ends as file_unreadable.
        if (uri == null || !ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
            finish(cb, null, "file_unreadable");
            return;
        }
        cordova.getThreadPool().execute(() -> copySelected(uri, cb));
    }

    private void copySelected(Uri uri, CallbackContext cb) {
        File owned = null;
        try {
            ContentResolver cr = cordova.getContext().getContentResolver();
            String name = "document";
            long reportedSize = -1L;
            // Name and size are best effort. A failed query keeps "document" and size -1, and size
            // -1 passes the early size check.
            try (Cursor c = cr.query(uri,
                    new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE}, null, null, null)) {
                if (c != null && c.moveToFirst()) {
                    int ni = c.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                    int si = c.getColumnIndex(OpenableColumns.SIZE);
                    if (ni >= 0 && !c.isNull(ni)) name = c.getString(ni);
                    if (si >= 0 && !c.isNull(si)) reportedSize = c.getLong(si);
                }
            } catch (Exception ignored) {}
            // Early rejection based on provider metadata; the copy still enforces MAX_BYTES
            // because the reported size may be absent.
            if (reportedSize > MAX_BYTES) { finish(cb, null, "too_large"); return; }
            String mime = "application/octet-stream";
            try {
                String type = cr.getType(uri);
                if (type != null && !type.isEmpty()) mime = type;
            } catch (Exception ignored) {}
            if (name == null || name.trim().isEmpty()) name = "document";
            // Control characters, DEL, slash and backslash become underscores, so "a/b.pdf"
            // becomes "a_b.pdf".
            name = name.replaceAll("[\\x00-\\x1f\\x7f/\\\\]", "_");
            File dir = directory();
            File[] old = dir.listFiles();
            // Files older than 24 hours (86,400,000 ms) are pruned before each copy, and failed
            // deletes are ignored.
            if (old != null) for (File f : old) if (f.isFile() &&
                    f.lastModified() < System.currentTimeMillis() - 24L * 60L * 60L * 1000L) f.delete();
            String token = UUID.randomUUID().toString();
            owned = new File(dir, token + ".bin");
            // copy closes the stream and deletes owned when it fails; the catch blocks below
            // delete again for failures raised before or around the copy.
            long actualSize = CFDocumentIO.copy(cr.openInputStream(uri), owned, MAX_BYTES);
            JSONObject result = new JSONObject();
            result.put("token", token);
            result.put("path", owned.getAbsolutePath());
            result.put("name", name);
            result.put("mime", mime);
            result.put("size", actualSize);
            // If the pick was already answered, for example by onReset, the new copy has no
            // receiver and is removed.
            if (!finish(cb, result, null)) owned.delete();
        } catch (CFDocumentIO.Failure e) {
            if (owned != null) owned.delete();
            finish(cb, null, e.code);
        } catch (Exception e) {
            if (owned != null) owned.delete();
            finish(cb, null, "file_unreadable");
        }
    }

    @Override public Bundle onSaveInstanceState() {
        Bundle state = new Bundle();
        // Records only whether a pick was open, so a recreated activity can reattach the result.
        synchronized (this) { state.putBoolean("picking", pending != null); }
        return state;
    }
    @Override public void onRestoreStateForActivityResult(Bundle state, CallbackContext callbackContext) {
        synchronized (this) {
            // Cordova supplies a new callback after recreation, and adopting it lets
            // onActivityResult answer the restored page.
            if (state != null && state.getBoolean("picking")) pending = callbackContext;
        }
    }
    @Override public void onReset() {
        synchronized (this) {
            // A page reset answers an open pick with picker_cancelled; finish takes this same lock
            // again, which Java's reentrant monitors allow.
            if (pending != null) finish(pending, null, "picker_cancelled");
        }
    }
}
