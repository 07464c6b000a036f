/*
 * Checks CFDocumentIO.copy on plain streams: a copy of at most limit bytes succeeds, returns the
 * byte count and closes the input, while empty, null, over-limit or unclosable input fails with a
 * Failure code and leaves no destination file. Input records its close and can be made to fail it.
 */
package com.brilanix.documents;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import org.junit.Test;

public class CFDocumentIOTest {
    /**
     * One temp file shared by every test; failure() checks that it is gone after each failed copy.
     */
    private final File destination = new File(System.getProperty("java.io.tmpdir"), "cf_io_test.bin");

    /** A stream that records its close and may fail it. */
    private static class Input extends ByteArrayInputStream {
        final boolean failClose;
        boolean closed;
        /**
         * The stream holds size zero bytes.
         */
        Input(int size, boolean failClose) { super(new byte[size]); this.failClose = failClose; }
        @Override public void close() throws IOException {
            closed = true;
            if (failClose) throw new IOException("close");
        }
    }

    /**
     * Returns the Failure's code after asserting the destination was removed; a copy that succeeds
     * fails the test.
     */
    private String failure(InputStream input, long limit) {
        try {
            CFDocumentIO.copy(input, destination, limit);
        } catch (CFDocumentIO.Failure e) {
            assertFalse(destination.exists());
            return e.code;
        }
        fail("copied");
        return null;
    }

    @Test public void copyKeepsToTheLimit() throws Exception {
        Input input = new Input(10, false);
        assertEquals(10, CFDocumentIO.copy(input, destination, 10));
        assertEquals(10, destination.length());
        assertTrue(input.closed);
        Input over = new Input(11, false);
        // Eleven bytes against a limit of 10 is one over, so too_large, and the input is still
        // closed.
        assertEquals("too_large", failure(over, 10));
        assertTrue(over.closed);
    }

    @Test public void copyFailsForEmptyMissingAndUnclosableInput() {
        assertEquals("file_empty", failure(new Input(0, false), 10));
        assertEquals("file_unreadable", failure(null, 10));
        // A limit of 0 with one byte gives file_unreadable, not too_large.
        assertEquals("file_unreadable", failure(new Input(1, false), 0));
        assertEquals("file_unreadable", failure(new Input(1, true), 10));
        // When the input is both over the limit and fails to close, too_large is the code
        // reported.
        assertEquals("too_large", failure(new Input(11, true), 10));
    }
}
