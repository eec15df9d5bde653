/*
 * Stand-in for the Droid7z native 7z extractor, which can't be had. It reads 7z archives for real
 * through commons-compress (LZMA/LZMA2 by org.tukaani:xz).
 */
package com.droid7z;

import org.apache.commons.compress.archivers.sevenz.SevenZArchiveEntry;
import org.apache.commons.compress.archivers.sevenz.SevenZFile;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class Droid7z {
    /**
     * Extracts the listed entries of the archive into outDir, each under its file name alone.
     *
     * @return 0 when every listed entry was extracted, non-zero otherwise
     */
    public static int uncompress(String outDir, String archive, String[] entries) {
        Set<String> missing = new HashSet<String>(Arrays.asList(entries));
        try (SevenZFile sevenZ = SevenZFile.builder().setFile(new File(archive)).get()) {
            byte[] buffer = new byte[8192];
            SevenZArchiveEntry entry;
            while ((entry = sevenZ.getNextEntry()) != null) {
                if (entry.isDirectory() || !missing.remove(entry.getName()))
                    continue;
                File out = new File(outDir, new File(entry.getName()).getName());
                out.getParentFile().mkdirs();
                try (OutputStream os = new FileOutputStream(out)) {
                    int read;
                    while ((read = sevenZ.read(buffer)) > 0)
                        os.write(buffer, 0, read);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            return 1;
        }
        return missing.isEmpty() ? 0 : 2;
    }
}
