package com.google.common.io;

import com.google.common.base.g;
import com.google.errorprone.annotations.CanIgnoreReturnValue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class a_2
{
    /**
     * Swallows every write; the array overloads still reject a null array, while the single-byte
     * write does nothing.
     */
    private static final OutputStream a = new OutputStream() {
        @Override
        public void write(byte[] b) {
            g.a(b);
        }

        @Override
        public void write(byte[] b, int off, int len) {
            g.a(b);
        }

        @Override
        public String toString() {
            return "ByteStreams.nullOutputStream()";
        }
        @Override
        public void write(int b) { }
    };

    static byte[] a() {
        // Each copy gets its own 8192-byte buffer, so concurrent copies never share state.
        return new byte[8192];
    }

    @CanIgnoreReturnValue
    public static long a(InputStream from, OutputStream to) throws IOException {
        g.a(from);
        g.a(to);
        byte[] buf = a();
        long total = 0L;
        while (true) {
            int r = from.read(buf);
            if (r == -1) {
                break;
            }
            to.write(buf, 0, r);
            total += r;
        }
        return total;
    }

    public static byte[] a(InputStream in) throws IOException {
        // Starts at the advertised size but never below 32 bytes, so an available() of 0 still
        // gets a usable buffer.
        ByteArrayOutputStream out = new ByteArrayOutputStream(Math.max(32, in.available()));
        a(in, out);
        return out.toByteArray();
    }
}
