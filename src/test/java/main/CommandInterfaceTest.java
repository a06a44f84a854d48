/*
 * Starts a repository host in the same process, backs up a small file once through the command
 * line, and then checks listing, recovery by file name and by backup name, and deletion. Every
 * test except the delete test reads that shared backup; the delete test makes and removes its own.
 */
package main;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The jobs of the command line against a repository host of the same process.
 */
public class CommandInterfaceTest {

    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();
    private static File repo, file;
    private static String backupName;

    @BeforeClass
    public static void backUp() throws Exception {
        // Returns the directory where the host stores fragments and metadata.
        repo = TestHost.start(tmp);
        // an odd fragment size: 9 bytes in 3 fragments
        file = tmp.newFile("notes.txt");
        Files.write(file.toPath(), "abcdefghi".getBytes());
        // The last two arguments are counts; the checksum test expects fragments numbered 3 to 8
        // afterwards.
        run("--nogui", "--backup", file.getPath(), "3", "6");
        // The first listed match is taken as the name of this backup.
        backupName = RepositoryAdministrator.listBackups("notes.txt")[0].getBackupName();
    }

    @AfterClass
    public static void stop() {
        AppManager.stop();
    }

    private static void run(String... args) {
        new CommandInterface().run(args);
    }

    @Test
    public void backupLeavesChecksumsAndMetadata() throws Exception {
        assertTrue(new File(repo, backupName + ".xml").exists());
        // Each checksum fragment is waited for, because storing can finish after the command
        // returns.
        for (int i = 3; i < 9; i++)
            assertTrue(TestHost.waitFor(new File(repo, backupName + "c0000" + i), true));
        // every fragment stream opened on the file was closed
        for (File handle : new File("/proc/self/fd").listFiles())
            assertNotEquals(file.getCanonicalFile(), handle.getCanonicalFile());
    }

    @Test
    public void listPrintsBackups() {
        PrintStream out = System.out;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        // Standard output is swapped to capture the listing and is restored in finally, even if
        // the run throws.
        System.setOut(new PrintStream(buffer));
        try {
            run("--nogui", "--list", "notes");
        } finally {
            System.setOut(out);
        }
        // The listing line is expected to show the backup name followed by the file name.
        assertTrue(buffer.toString().contains(backupName + " notes.txt "));
    }

    @Test
    public void recoverWritesOriginal() throws Exception {
        File dest = new File(tmp.getRoot(), "recovered.txt");
        run("--nogui", "--recover", "notes.txt", dest.getPath());
        assertArrayEquals("abcdefghi".getBytes(), Files.readAllBytes(dest.toPath()));
    }

    @Test
    public void recoverByBackupNameWritesOriginal() throws Exception {
        File dest = new File(tmp.getRoot(), "byName.txt");
        run("--nogui", "--recover", "--byBackupName", backupName, dest.getPath());
        assertArrayEquals("abcdefghi".getBytes(), Files.readAllBytes(dest.toPath()));
    }

    @Test
    public void deleteRemovesBackup() throws Exception {
        File other = tmp.newFile("other.bin");
        Files.write(other.toPath(), new byte[5000]);
        run("--nogui", "--backup", other.getPath());
        String name = RepositoryAdministrator.listBackups("other.bin")[0].getBackupName();
        // Waiting for c00008 means the default counts also produce a fragment numbered 8.
        assertTrue(TestHost.waitFor(new File(repo, name + "c00008"), true));

        run("--nogui", "--delete", "other.bin");
        // Deletion is also asynchronous, so the test waits for the metadata file to disappear.
        assertTrue(TestHost.waitFor(new File(repo, name + ".xml"), false));
        assertEquals(0, repo.list((dir, n) -> n.startsWith(name)).length);
        // The shared backup must survive the delete by another file name.
        assertTrue(new File(repo, backupName + ".xml").exists());
    }
}
