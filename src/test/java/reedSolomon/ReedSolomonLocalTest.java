/*
 * Checks ReedSolomonLocal encoding and recovery on three six-byte data fragments with five
 * checksums, plus one edge case each of GaloisField and Matrix. checksums encodes the data into M
 * in-memory streams. recover passes ReedSolomonLocal.recover one input list with the N data
 * streams followed by the M checksum streams, null where a fragment is missing. It also passes one
 * output list that holds a stream only where data must be rebuilt. Three present fragments, in
 * either mix tested, are expected to suffice; two are expected to raise.
 */
package reedSolomon;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class ReedSolomonLocalTest {

    /**
     * N data fragments and M checksums.
     */
    private static final int N = 3, M = 5;
    private static final byte[][] DATA = {"abcdef".getBytes(), "ghijkl".getBytes(), "mnopqr".getBytes()};

    private static byte[][] checksums() {
        // each pass over the data needs fresh streams
        Iterable<InputStream> data = () -> {
            List<InputStream> fresh = new ArrayList<InputStream>();
            for (byte[] d : DATA)
                fresh.add(new ByteArrayInputStream(d));
            return fresh.iterator();
        };
        List<ByteArrayOutputStream> outs = new ArrayList<ByteArrayOutputStream>();
        for (int i = 0; i < M; i++)
            outs.add(new ByteArrayOutputStream());
        // The checksum streams are passed as a copy typed as OutputStream; the same
        // ByteArrayOutputStreams are still reachable through outs for reading back.
        ReedSolomonLocal.calculateChecksums(data, new ArrayList<OutputStream>(outs), M);
        byte[][] result = new byte[M][];
        for (int i = 0; i < M; i++)
            result[i] = outs.get(i).toByteArray();
        return result;
    }

    /**
     * Recovers the data with the fragments marked present, returns the rebuilt data fragments.
     */
    private static byte[][] recover(boolean[] dataPresent, boolean[] checksumPresent) throws Exception {
        byte[][] sums = checksums();
        List<InputStream> ins = new ArrayList<InputStream>();
        List<OutputStream> outs = new ArrayList<OutputStream>();
        List<ByteArrayOutputStream> rebuilt = new ArrayList<ByteArrayOutputStream>();
        // For each data index, input and output are complementary: present data gets an input and
        // a null output, missing data gets a null input and a fresh output.
        for (int i = 0; i < N; i++) {
            ins.add(dataPresent[i] ? new ByteArrayInputStream(DATA[i]) : null);
            rebuilt.add(dataPresent[i] ? null : new ByteArrayOutputStream());
            outs.add(rebuilt.get(i));
        }
        // Checksum inputs follow the data inputs, so checksum i sits at position N + i.
        for (int i = 0; i < M; i++)
            ins.add(checksumPresent[i] ? new ByteArrayInputStream(sums[i]) : null);
        ReedSolomonLocal.recover(ins, outs, N, M);
        byte[][] result = new byte[N][];
        for (int i = 0; i < N; i++)
            result[i] = dataPresent[i] ? DATA[i] : rebuilt.get(i).toByteArray();
        return result;
    }

    @Test
    public void recoversFromChecksumsAlone() throws Exception {
        // All data is missing and three of the five checksums are present: exactly N fragments
        // remain.
        assertArrayEquals(DATA, recover(new boolean[] {false, false, false},
                new boolean[] {false, true, false, true, true}));
    }

    @Test
    public void recoversFromDataAndChecksums() throws Exception {
        // One data fragment and three checksums give four fragments, one more than needed.
        assertArrayEquals(DATA, recover(new boolean[] {true, false, true},
                new boolean[] {false, false, true, true, true}));
    }

    @Test
    public void tooFewFragmentsRaise() {
        try {
            // One data fragment and one checksum give two of the three needed, so recover is
            // expected to throw with a message containing "Not enough data".
            recover(new boolean[] {true, false, false}, new boolean[] {false, false, false, false, true});
            fail();
        } catch (Exception ex) {
            assertTrue(ex.getMessage().contains("Not enough data"));
        }
    }

    @Test(expected = UnsupportedOperationException.class)
    public void fieldTooLargeForTablesIsRefused() {
        new GaloisField(32);
    }

    @Test(expected = ArithmeticException.class)
    public void singularMatrixRaises() {
        // The two rows are equal, so the matrix has no inverse and elimination is expected to
        // throw ArithmeticException.
        new Matrix(new GaloisField(16)).eliminate(new int[][] {{1, 2}, {1, 2}});
    }
}
