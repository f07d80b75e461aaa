/*
 * Unpacks the bundled 7-Zip executable for this machine from the archive named by the first
 * argument, then prints its resolved path.
 */
import java.io.File;

import org.meltelin.bundle.sevenzip.SevenZipExecutableUtils;

public class Extract {

    public static void main(String[] args) throws Exception {
        final File targetDir = new File(System.getProperty("java.io.tmpdir"), "7zip");
        SevenZipExecutableUtils.extractExecutable(new File(args[0]), targetDir);
        System.out.println(SevenZipExecutableUtils.getBinaryFile());
    }
}
