/*
 * Splits a file into fixed-size fragments and hands each one out as its own InputStream, for use
 * in a for-each loop. Each call to iterator() starts a fresh FragmentStreamIterator at fragment 0.
 * Each next() opens the file anew, skips to that fragment's start and wraps the stream so it
 * yields exactly fragmentSize bytes, padding the final fragment with zeros.
 */
package io;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This class generates iterators that iterate over the file fragments.
 */
public class FileFragmentInputStream implements Iterable<InputStream> {

    private class FragmentStreamIterator implements Iterator<InputStream> {

        private File file;
        private int pos;
        private long fragmentSize;

        public FragmentStreamIterator(File file, long fragmentSize) {
            this.file = file;
            this.fragmentSize = fragmentSize;
            pos = 0;
        }

        @Override
        public boolean hasNext() {
            // The fragment count is the file length divided by fragmentSize, rounded up: a 10-byte
            // file with size 4 gives starts 0, 4 and 8 and stops at 12, while an empty file yields
            // no fragments.
            return pos * fragmentSize < file.length();
        }

        /**
         * Returns the next fragment.
         *
         * If the buffer of this stream underruns it is padded with
         * 0 bytes.
         *
         * @return the next fragment
         */
        @Override
        public InputStream next() {
            FileInputStream fin = null;
            try {
                fin = new FileInputStream(file);
                // pos advances only after the file has opened, but before skip runs, so a failing
                // skip still moves on to the next fragment. The caller owns the returned stream
                // and must close it.
                fin.skip(pos++ * fragmentSize);
            } catch (IOException ex) {
                Logger.getLogger(FileFragmentInputStream.class.getName()).log(Level.SEVERE, null, ex);
                throw new UncheckedIOException(ex);
            }
            InputStream in = new BufferedInputStream(fin);
            in = new PaddingInputStream(in, fragmentSize);
            return in;
        }

        @Override
        public void remove() {
            // nothing
        }
    }
    private File file;
    private long fragmentSize;

    public FileFragmentInputStream(File file, long fragmentSize) {
        this.file = file;
        this.fragmentSize = fragmentSize;
    }

    @Override
    public Iterator<InputStream> iterator() {
        return new FragmentStreamIterator(file, fragmentSize);
    }
}
