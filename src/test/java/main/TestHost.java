package main;

import java.io.File;
import java.nio.file.Files;

import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.junit.rules.TemporaryFolder;

import renvoTro.BackupMetaContainer;

/**
 * Starts the repository host of a test: its configuration in the working folder,
 * its repository in a temporary folder.
 */
public class TestHost {

    public static final int PORT = 39819;

    public static File start(TemporaryFolder tmp) throws Exception {
        File repo = writeConfig(tmp);
        AppManager.stop();
        AppManager.init();
        return repo;
    }

    /** Writes the configuration alone and returns the repository folder. */
    public static File writeConfig(TemporaryFolder tmp) throws Exception {
        File repo = tmp.newFolder("repository");
        String cfg = "<configuration><repositoryFolder>" + repo.getAbsolutePath()
                + "</repositoryFolder><maxSize>10000</maxSize><hostType>0</hostType>"
                + "<address>239.255.255.1</address><port>" + PORT + "</port></configuration>";
        Files.write(new File("qbackup-config.xml").toPath(), cfg.getBytes());
        return repo;
    }

    /** Metadata of a 4-byte backup in 2 data fragments and 3 checksums. */
    public static BackupMetaContainer meta(String fileName, String backupName, long backupTime)
            throws DocumentException {
        return new BackupMetaContainer(DocumentHelper.parseText("<backup><fileName>" + fileName
                + "</fileName><backupName>" + backupName + "</backupName><fileSize>4</fileSize>"
                + "<hash>0</hash><dataCount>2</dataCount><checksumCount>3</checksumCount>"
                + "<modificiationTime>1</modificiationTime><backupTime>" + backupTime
                + "</backupTime><userName>u</userName></backup>"));
    }

    /** Waits up to ten seconds for a file to exist or not. */
    public static boolean waitFor(File file, boolean exists) throws InterruptedException {
        for (int i = 0; i < 100 && file.exists() != exists; i++)
            Thread.sleep(100);
        return file.exists() == exists;
    }
}
