/*
 * Checks that RepoHostComparator orders hosts by type, with desktop before notebook before
 * unknown, and sorts null slots of a round to the end.
 */
package renvoTro;

import static org.junit.Assert.assertArrayEquals;

import java.net.InetAddress;
import java.util.Arrays;

import org.junit.Test;

public class RepoHostComparatorTest {

    /**
     * The hosts differ only in type, so their order can come from the type alone.
     */
    private static RepoHost host(int type) {
        return new RepoHost(InetAddress.getLoopbackAddress(), 8, 39809, 10000, 0, 0, type);
    }

    @Test
    public void heaviestHostsFirstAndGapsLast() {
        RepoHost unknown = host(RepoHost.UNKNOWN), notebook = host(RepoHost.NOTEBOOK),
                desktop = host(RepoHost.DESKTOP);
        RepoHost[] round = {null, unknown, desktop, null, notebook};
        Arrays.sort(round, new RepoHostComparator());
        assertArrayEquals(new RepoHost[] {desktop, notebook, unknown, null, null}, round);
    }
}
