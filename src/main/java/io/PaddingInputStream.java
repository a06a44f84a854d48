/*
 * Caps a stream at exactly fragmentSize bytes: every position past the wrapped stream's end reads
 * as 0, and -1 comes only after fragmentSize bytes have been delivered. Closing it also closes the
 * wrapped stream.
 */
package io;

import java.io.IOException;
import java.io.InputStream;

public class PaddingInputStream extends InputStream {

    InputStream in;
    long fragmentSize, pos;

    public PaddingInputStream(InputStream in, long fragmentSize) {
        this.in = in;
        this.fragmentSize = fragmentSize;
        pos = 0;
    }

    @Override
    public int read() throws IOException {
        if (pos++ < fragmentSize) {
            int r = in.read();
            if (r < 0)
                return 0;
            return r;
        }
        return -1;
    }

    @Override
    public void close() throws IOException {
        in.close();
    }
}
