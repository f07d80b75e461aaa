/*
 * Picks the 7-Zip binary that matches the running JVM's operating system and CPU, pulls it out of
 * a zip archive and marks it executable. Both the extractor and the path lookup build the same
 * "os/arch/name" relative path, so getBinaryFile points at the extracted file only when extraction
 * used tmpdir/7zip as its target.
 */
package org.meltelin.bundle.sevenzip;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipFile;
import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SevenZipExecutableUtils {

    public static final Logger LOG = LoggerFactory.getLogger(SevenZipExecutableUtils.class);

    public static String detectOS() {
        final String os = System.getProperty("os.name").toLowerCase();
        if (os.contains("win")) return "windows";
        if (os.contains("mac")) return "mac";
        // Anything unmatched yields "unknown", which then appears literally in the entry path and
        // makes extraction fail with "not found".
        if (os.contains("nux") || os.contains("nix")) return "linux";
        return "unknown";
    }

    public static String detectArch() {
        final String arch = System.getProperty("os.arch").toLowerCase();
        // The 64-bit check must come first, because "x86_64" also contains "86" and would
        // otherwise map to "ia32".
        if (arch.contains("amd64") || arch.contains("x86_64")) return "x64";
        if (arch.contains("86")) return "ia32";
        // Must come before the plain "arm" check, since "arm64" contains "arm".
        if (arch.contains("arm64") || arch.contains("aarch64")) return "arm64";
        if (arch.contains("arm")) return "arm";
        return "unknown";
    }

    public static void extractExecutable(File sourceZip, File targetDir) throws Exception {
        try (ZipFile zipFile = new ZipFile(sourceZip)) {
            final String os = detectOS();
            final String arch = detectArch();
            // Non-Windows binaries are named "7zz", giving for example "linux/x64/7zz" on a 64-bit
            // Linux host.
            final String executableName = "7z" + (os.equals("windows") ? ".exe" : "z");

            final String entryName = String.format("%s/%s/%s", os, arch, executableName);

            LOG.info("Looking for entry: [{}] in archive: [{}]", entryName, sourceZip.getAbsolutePath());

            ZipArchiveEntry entry = zipFile.getEntry(entryName);
            if (entry == null) {
                throw new Exception("Executable not found in archive: " + entryName);
            }

            // Keeps the archive's os/arch folders under targetDir, matching the layout
            // getBinaryFile expects.
            File executableFile = new File(targetDir, entryName);
            executableFile.getParentFile().mkdirs();

            try (InputStream is = zipFile.getInputStream(entry);
                 OutputStream out = new FileOutputStream(executableFile)) {
                IOUtils.copy(is, out);
            }

            final boolean setToExecutableSuccess = executableFile.setExecutable(true);
            // A file that cannot be marked executable is treated as a failed extraction.
            if (!setToExecutableSuccess) {
                throw new Exception("Failed to set executable flag on extracted file");
            } else {
                LOG.info("Extracted 7-Zip executable to: [{}]", executableFile.getAbsolutePath());
            }
        } catch (IOException e) {
            // Only I/O errors are wrapped here; the "not found" and executable-flag exceptions
            // propagate unchanged.
            throw new Exception("Failed to extract executable from archive", e);
        }
    }

    public static File getBinaryFile() {
        final File targetDir = new File(System.getProperty("java.io.tmpdir"), "7zip");
        final String os = detectOS();
        final String binaryPath = String.format("%s/%s/7z%s", os, detectArch(), (os.equals("windows") ? ".exe" : "z"));
        return new File(targetDir, binaryPath);
    }
}
