/*
 * Tests AppManager.recover for a backup whose fragments are spread over several hosts, with this
 * test playing every other host. The data "abcd" is split into two halves and encoded into three
 * checksums, and only the first checksum is stored in the local repository. A first recovery runs
 * while no host answers. A second one runs while a thread answers the multicast poll with four
 * responses, each from a different loopback source address, and two server sockets on those
 * addresses serve fragments. The recovered file must match the data even though one host is
 * unreachable and another breaks mid-transfer.
 */
package renvoTro;

import static org.junit.Assert.assertArrayEquals;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import main.AppManager;
import main.ConfigurationReader;
import main.TestHost;
import network.FragmentManager;
import network.ProtocolRecovery;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import reedSolomon.ReedSolomonLocal;

/**
 * Recovery from hosts on other loopback addresses, answered by this test in their place.
 */
public class RecoveryTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** Serves one download: the whole fragment, or its first byte and then a reset connection. */
    private static ServerSocket fragmentHost(String address, final byte[] fragment, final boolean breaks)
            throws Exception {
        // Binding to a given loopback address on the host port lets this socket stand in for a
        // repository host at that address.
        final ServerSocket server = new ServerSocket();
        server.bind(new InetSocketAddress(address, TestHost.PORT));
        new Thread() {
            @Override
            public void run() {
                // Accepts one connection only; the request line is read and discarded without
                // checking which fragment is asked for.
                try (Socket socket = server.accept()) {
                    new BufferedReader(new InputStreamReader(socket.getInputStream())).readLine();
                    // A breaking host sends one byte and then closes with zero linger, which
                    // resets the connection, so the receiver sees an error rather than a clean
                    // short end.
                    socket.getOutputStream().write(fragment, 0, breaks ? 1 : fragment.length);
                    socket.getOutputStream().flush();
                    if (breaks)
                        socket.setSoLinger(true, 0);
                } catch (Exception ex) {
                }
            }
        }.start();
        return server;
    }

    /** Answers a fragment poll from the given address. */
    private static void answer(DatagramPacket poll, BackupMetaContainer meta, InetAddress from, String fragment)
            throws Exception {
        // Binding the datagram socket to the given address makes the response come from the host
        // being played.
        try (DatagramSocket socket = new DatagramSocket(new InetSocketAddress(from, 0))) {
            // The response is split into FragmentManager packets, and each one is sent back to the
            // poll's source address.
            byte[] response = ProtocolRecovery.buildResponse(meta, new String[] {fragment});
            for (byte[] packet : new FragmentManager().createFragments(response))
                socket.send(new DatagramPacket(packet, packet.length, poll.getSocketAddress()));
        }
    }

    @Test
    public void recoveryAfterAFailureSkipsUnreachableAndBrokenHosts() throws Exception {
        File repo = TestHost.writeConfig(tmp);
        AppManager.lowInit();
        // The metadata describes 4 bytes in 2 data fragments and 3 checksums, matching the two
        // halves of "abcd" and the three sums built here.
        final BackupMetaContainer meta = TestHost.meta("r.txt", "r.txt100", 1);
        byte[] data = "abcd".getBytes();
        // each pass over the data needs fresh streams
        Iterable<InputStream> halves = () -> Arrays.<InputStream>asList(new ByteArrayInputStream(data, 0, 2),
                new ByteArrayInputStream(data, 2, 2)).iterator();
        List<ByteArrayOutputStream> sums = Arrays.asList(new ByteArrayOutputStream(),
                new ByteArrayOutputStream(), new ByteArrayOutputStream());
        ReedSolomonLocal.calculateChecksums(halves, new ArrayList<OutputStream>(sums), 3);
        // Only the first checksum, c00002, is placed locally; the data fragments are d00000 and
        // d00001, so checksum numbering continues after them.
        Files.write(new File(repo, "r.txt100c00002").toPath(), sums.get(0).toByteArray());
        // while no other host answers, the fragment here is too few
        File dest = new File(tmp.getRoot(), "recovered.txt");
        // There is no assertion here; with one fragment of the two needed, this call must only
        // return without throwing.
        AppManager.recover(meta, dest);

        // d00000 on an unreachable host, c00002 here, c00003 on a host whose transfer breaks,
        // c00004 on a host that sends it whole
        try (ServerSocket broken = fragmentHost("127.0.0.3", sums.get(1).toByteArray(), true);
                ServerSocket whole = fragmentHost("127.0.0.4", sums.get(2).toByteArray(), false);
                MulticastSocket group = new MulticastSocket(TestHost.PORT)) {
            // Joining the configured group on the host port lets the test receive the poll that
            // recover sends.
            group.joinGroup(ConfigurationReader.getCfg().getAddress());
            new Thread() {
                @Override
                public void run() {
                    try {
                        // Only the first poll datagram, up to 2000 bytes, is read; its source
                        // address is where all four answers go.
                        DatagramPacket poll = new DatagramPacket(new byte[2000], 2000);
                        group.receive(poll);
                        answer(poll, meta, InetAddress.getByName("127.0.0.2"), "r.txt100d00000");
                        answer(poll, meta, ConfigurationReader.getCfg().getLocalAddress(), "r.txt100c00002");
                        answer(poll, meta, InetAddress.getByName("127.0.0.3"), "r.txt100c00003");
                        answer(poll, meta, InetAddress.getByName("127.0.0.4"), "r.txt100c00004");
                    } catch (Exception ex) {
                    }
                }
            }.start();
            // Of the four advertised fragments, only c00002 and c00004 can be obtained, exactly
            // the two needed for two data fragments.
            AppManager.recover(meta, dest);
            assertArrayEquals(data, Files.readAllBytes(dest.toPath()));
        }
    }
}
