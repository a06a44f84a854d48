/*
 * Exercises the repository host's TCP listener over loopback. A header line "upload: name" or
 * "download: name" is sent, and raw fragment bytes then follow or come back. One host is started
 * for the whole class by TestHost.start and stopped afterwards, so all tests share its repository
 * folder and the backups registered with RepositoryAdministrator. A refused or failing request
 * shows up as the host closing the socket without sending data.
 */
package network;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;

import main.AppManager;
import main.RepositoryAdministrator;
import main.TestHost;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ReliableNetworkListenerTest {

    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();
    private static File repo;

    @BeforeClass
    public static void startHost() throws Exception {
        repo = TestHost.start(tmp);
    }

    @AfterClass
    public static void stop() {
        AppManager.stop();
    }

    /**
     * Sends the header as one newline-terminated line; the caller then writes or reads the
     * fragment bytes on the same socket.
     */
    private static Socket connect(String header) throws Exception {
        Socket socket = new Socket(InetAddress.getLoopbackAddress(), TestHost.PORT);
        socket.getOutputStream().write((header + "\n").getBytes());
        return socket;
    }

    @Test
    public void uploadedFragmentIsDownloaded() throws Exception {
        // The backup is registered before the upload; refusedRequestsAreClosed shows that an
        // upload for an unregistered backup is refused.
        RepositoryAdministrator.addBackup(TestHost.meta("a.txt", "a.txt100", 2));
        byte[] data = new byte[3000];
        for (int i = 0; i < data.length; i++)
            data[i] = (byte) i;
        try (Socket socket = connect("upload: a.txt100c00002")) {
            OutputStream out = socket.getOutputStream();
            out.write(data);
        }
        // The file can appear before all bytes are written, so the loop waits up to five more
        // seconds for its full length before downloading.
        File fragment = new File(repo, "a.txt100c00002");
        assertTrue(TestHost.waitFor(fragment, true));
        for (int i = 0; i < 50 && fragment.length() < data.length; i++)
            Thread.sleep(100);

        try (Socket socket = connect("download: a.txt100c00002")) {
            // readAllBytes returns only when the host closes the connection, so the download must
            // end right after the fragment's bytes.
            assertArrayEquals(data, socket.getInputStream().readAllBytes());
        }
    }

    @Test
    public void brokenUploadLeavesNoFragment() throws Exception {
        RepositoryAdministrator.addBackup(TestHost.meta("c.txt", "c.txt100", 2));
        File fragment = new File(repo, "c.txt100c00002");
        try (Socket socket = connect("upload: c.txt100c00002")) {
            socket.getOutputStream().write(new byte[1000]);
            // Waiting for the file while the socket is still open ensures the upload has begun
            // before the connection is broken.
            assertTrue(TestHost.waitFor(fragment, true));
            // the connection is reset rather than ended
            socket.setSoLinger(true, 0);
        }
        // After the reset, the partly written fragment is expected to be deleted.
        assertTrue(TestHost.waitFor(fragment, false));
    }

    @Test
    public void refusedRequestsAreClosed() throws Exception {
        // b.txt100 was never registered, so the upload is refused; read returning -1 means the
        // host closed without answering.
        try (Socket socket = connect("upload: b.txt100c00002")) {
            socket.getOutputStream().write(new byte[10]);
            assertEquals(-1, socket.getInputStream().read());
        }
        // Downloading a fragment that does not exist is likewise expected to end with a closed
        // connection and no data.
        try (Socket socket = connect("download: b.txt100c00003")) {
            assertEquals(-1, socket.getInputStream().read());
        }
        // a fragment file that cannot be written
        RepositoryAdministrator.addBackup(TestHost.meta("d.txt", "d.txt100", 2));
        // A directory under the fragment's name leaves no file that can be opened for writing. The
        // five-second read timeout turns a hanging host into a failure instead of a stall.
        new File(repo, "d.txt100c00002").mkdir();
        try (Socket socket = connect("upload: d.txt100c00002")) {
            socket.setSoTimeout(5000);
            assertEquals(-1, socket.getInputStream().read());
        }
        // Gives the host time to act on the refused upload before checking that it left no file
        // behind.
        Thread.sleep(300);
        assertFalse(new File(repo, "b.txt100c00002").exists());
    }
}
