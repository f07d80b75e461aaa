/*
 * Tests SevenZipExecutableUtils in three areas: OS and CPU detection from system properties,
 * extraction of the matching executable from a zip, and the path reported for it. The tests
 * overwrite os.name, os.arch and java.io.tmpdir, so the original values are captured per test
 * instance and written back after every test. entryName builds the archive path expected for the
 * detected platform, and bundle writes a one-entry zip under that name, so the extraction tests
 * pass on any machine.
 */
package org.meltelin.bundle.sevenzip;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SevenZipExecutableUtilsTest {

    /**
     * Fixed payload written as the zip entry and compared byte for byte after extraction.
     */
    private static final byte[] CONTENT = {0x37, 0x7a, 0x00, 0x01, (byte) 0xff};

    @Rule
    public final TemporaryFolder temp = new TemporaryFolder();

    /**
     * Read at construction, before any test overrides it; JUnit 4 builds a fresh instance per test
     * method, so each restore puts back the values present when that test began.
     */
    private final String osName = System.getProperty("os.name");
    private final String osArch = System.getProperty("os.arch");
    private final String tmpDir = System.getProperty("java.io.tmpdir");

    @After
    public void restoreProperties() {
        System.setProperty("os.name", osName);
        System.setProperty("os.arch", osArch);
        System.setProperty("java.io.tmpdir", tmpDir);
    }

    private static String entryName() {
        final String os = SevenZipExecutableUtils.detectOS();
        // For example, os "linux" with arch "x64" gives "linux/x64/7zz"; only "windows" uses
        // "7z.exe".
        return os + "/" + SevenZipExecutableUtils.detectArch() + "/" + (os.equals("windows") ? "7z.exe" : "7zz");
    }

    private File bundle(final String entryName) throws IOException {
        final File zip = temp.newFile();
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry(entryName));
            out.write(CONTENT);
        }
        return zip;
    }

    @Test
    public void detectOSNamesTheSystem() {
        // Each pair is {os.name value, expected result}; the raw value doubles as the assertion
        // message so a failure shows which input broke.
        final String[][] cases = {{"Windows 10", "windows"}, {"Mac OS X", "mac"}, {"Linux", "linux"}, {"SunOS", "unknown"}};
        for (final String[] c : cases) {
            System.setProperty("os.name", c[0]);
            assertEquals(c[0], c[1], SevenZipExecutableUtils.detectOS());
        }
    }

    @Test
    public void detectArchNamesTheCpu() {
        final String[][] cases = {{"x86_64", "x64"}, {"x86", "ia32"}, {"aarch64", "arm64"}, {"arm", "arm"}, {"ppc64le", "unknown"}};
        for (final String[] c : cases) {
            System.setProperty("os.arch", c[0]);
            assertEquals(c[0], c[1], SevenZipExecutableUtils.detectArch());
        }
    }

    @Test
    public void extractExecutableWritesTheEntryAndMarksItExecutable() throws Exception {
        final File dir = temp.newFolder();
        SevenZipExecutableUtils.extractExecutable(bundle(entryName()), dir);
        final File extracted = new File(dir, entryName());
        assertArrayEquals(CONTENT, Files.readAllBytes(extracted.toPath()));
        assertTrue(extracted.canExecute());
    }

    @Test
    public void extractExecutableFailsWithoutTheEntry() throws Exception {
        try {
            // The bundle's only entry sits somewhere other than the platform's expected path, so
            // the utility must report the missing entry itself, with no underlying cause.
            SevenZipExecutableUtils.extractExecutable(bundle("other/arch/7zz"), temp.newFolder());
            fail();
        } catch (Exception e) {
            assertEquals("Executable not found in archive: " + entryName(), e.getMessage());
            assertNull(e.getCause());
        }
    }

    @Test
    public void extractExecutableWrapsIOFailures() throws Exception {
        final File notZip = temp.newFile();
        // A plain file holding these five bytes is not a readable zip, so the IOException raised
        // must come back wrapped as the cause.
        Files.write(notZip.toPath(), CONTENT);
        try {
            SevenZipExecutableUtils.extractExecutable(notZip, temp.newFolder());
            fail();
        } catch (Exception e) {
            assertEquals("Failed to extract executable from archive", e.getMessage());
            assertTrue(e.getCause() instanceof IOException);
        }
    }

    @Test
    public void getBinaryFileNamesTheExtractedFile() throws Exception {
        final File tmp = temp.newFolder();
        // getBinaryFile takes no arguments and resolves under java.io.tmpdir, so the expected path
        // becomes <tmp>/7zip/<entry>.
        System.setProperty("java.io.tmpdir", tmp.getPath());
        SevenZipExecutableUtils.extractExecutable(bundle(entryName()), new File(tmp, "7zip"));
        assertEquals(new File(tmp, "7zip/" + entryName()), SevenZipExecutableUtils.getBinaryFile());
    }
}
