/*
 * Checks that FragmentManager splits a message into packets with createFragments and that
 * mergeFragments rebuilds each message from a reordered mix of packets. Splitting and merging use
 * separate FragmentManager instances, so the packets alone must carry what is needed to reassemble
 * them.
 */
package network;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

public class FragmentManagerTest {

    @Test
    public void interleavedFragmentsRebuildEachMessage() {
        // 2500 bytes take three packets and the short answer takes one, giving the four asserted
        // below. The 'y' at the very end catches a lost or misplaced tail.
        byte[] first = new byte[2500], second = "short answer".getBytes();
        Arrays.fill(first, (byte) 'x');
        first[2499] = 'y';
        List<byte[]> packets = new ArrayList<byte[]>();
        packets.addAll(Arrays.asList(new FragmentManager().createFragments(first)));
        packets.addAll(Arrays.asList(new FragmentManager().createFragments(second)));
        assertEquals(4, packets.size());
        // Reversing puts the second message's packet first and each message's fragments in reverse
        // order.
        Collections.reverse(packets);

        byte[][] messages = new FragmentManager().mergeFragments(packets.toArray(new byte[0][]));
        assertEquals(2, messages.length);
        // The order of the merged messages is not asserted, so they are matched by length.
        byte[] longer = messages[0].length > messages[1].length ? messages[0] : messages[1];
        byte[] shorter = longer == messages[0] ? messages[1] : messages[0];
        assertArrayEquals(first, longer);
        assertArrayEquals(second, shorter);
    }

    @Test
    public void messageOfMoreThanHundredFragmentsIsRebuilt() {
        // 150000 bytes in 150 packets is 1000 bytes per fragment, giving more than a hundred
        // fragments for one message.
        byte[] message = new byte[150000];
        Arrays.fill(message, (byte) 'z');
        byte[][] packets = new FragmentManager().createFragments(message);
        assertEquals(150, packets.length);
        assertArrayEquals(message, new FragmentManager().mergeFragments(packets)[0]);
    }
}
