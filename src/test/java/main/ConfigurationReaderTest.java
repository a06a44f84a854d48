/*
 * Checks how ConfigurationReader handles incomplete or unreadable configuration files. Each test
 * writes its elements into a fresh temporary file through read and then checks the getters. When a
 * required element is absent, the whole configuration is expected to fall back to defaults. When
 * only the count elements are bad, only those two are expected to fall back, and together.
 */
package main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ConfigurationReaderTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Wraps the given elements in a configuration root, so each test lists only its own elements;
     * the file lives in the per-test temporary folder.
     */
    private ConfigurationReader read(String elements) throws Exception {
        File file = tmp.newFile();
        Files.write(file.toPath(), ("<configuration>" + elements + "</configuration>").getBytes());
        return ConfigurationReader.readConfiguration(file);
    }

    @Test
    public void missingElementFallsBackToDefaults() throws Exception {
        // The port element is absent, so usingDefaults and configTrouble are expected to be true.
        // Even the repositoryFolder and maxSize given here are expected to be replaced, by "." and
        // 10000, and the port by 39809.
        ConfigurationReader cfg = read("<repositoryFolder>/x</repositoryFolder><maxSize>500</maxSize>"
                + "<hostType>2</hostType><address>239.255.255.7</address>");
        assertTrue(cfg.usingDefaults());
        assertTrue(cfg.configTrouble());
        assertEquals(".", cfg.getRepositoryFolderPath());
        assertEquals(10000, cfg.getMaxSize());
        assertEquals(39809, cfg.getPort());
    }

    @Test
    public void countsFallBackTogether() throws Exception {
        // fragmentCount is readable but checksumCount is not. The expected 3 and 6 show that the
        // given 4 is not kept either: the two counts fall back as a pair. Port and folder keep the
        // file's values.
        ConfigurationReader cfg = read("<repositoryFolder>/x</repositoryFolder><maxSize>500</maxSize>"
                + "<hostType>2</hostType><address>239.255.255.7</address><port>40000</port>"
                + "<fragmentCount>4</fragmentCount><checksumCount>many</checksumCount>");
        assertFalse(cfg.usingDefaults());
        assertEquals(40000, cfg.getPort());
        assertEquals("/x", cfg.getRepositoryFolderPath());
        assertEquals(3, cfg.getFragmentCount());
        assertEquals(6, cfg.getChecksumCount());
    }
}
