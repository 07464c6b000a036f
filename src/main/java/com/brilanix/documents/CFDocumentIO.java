/*
 * Copies a content stream into a cache file under a byte limit and reports every failure as a
 * Failure carrying a short code: file_unreadable, too_large or file_empty. The destination is
 * deleted whenever the copy does not complete. The input stream, when non-null, is closed here, so
 * callers hand over ownership of it.
 */
package com.brilanix.documents;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class CFDocumentIO {
    private CFDocumentIO() {}

    public static final class Failure extends IOException {
        public final String code;
        Failure(String code) { super(code); this.code = code; }
        Failure(String code, Throwable cause) { super(code, cause); this.code = code; }
    }

    /**
     * Returns the number of bytes written. With limit 10 and an 11-byte stream, the running total
     * passes 10, too_large is thrown and no file is left.
     */
    public static long copy(InputStream input, File destination, long limit) throws Failure {
        long total = 0L;
        boolean complete = false;
        try (OutputStream output = new FileOutputStream(destination)) {
            if (input == null || limit < 1L) throw new Failure("file_unreadable");
            byte[] buffer = new byte[262144];
            int read;
            while ((read = input.read(buffer)) != -1) {
                // A zero-length read would loop without progress, so one single-byte read either
                // moves forward or detects the end.
                if (read == 0) {
                    read = input.read();
                    if (read == -1) break;
                    total += 1L;
                    if (total > limit) throw new Failure("too_large");
                    output.write(read);
                    continue;
                }
                total += read;
                if (total > limit) throw new Failure("too_large");
                output.write(buffer, 0, read);
            }
            if (total == 0L) throw new Failure("file_empty");
            output.flush();
            complete = true;
            return total;
        } catch (Failure error) {
            throw error;
        } catch (Exception error) {
            throw new Failure("file_unreadable", error);
        } finally {
            if (input != null) {
                try {
                    input.close();
                } catch (Exception error) {
                    // A close error after a full copy would otherwise be lost, so the file is
                    // removed and this throw replaces the pending return value.
                    if (complete) {
                        destination.delete();
                        throw new Failure("file_unreadable", error);
                    }
                }
            }
            if (!complete) destination.delete();
        }
    }
}
