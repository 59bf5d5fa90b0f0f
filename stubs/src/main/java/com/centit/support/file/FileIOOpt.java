/*
 * Stand-in for com.centit.support.file.FileIOOpt (outside library, not served by any registry).
 */
package com.centit.support.file;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

public abstract class FileIOOpt {

    public static void writeInputStreamToFile(InputStream is, String filePath) throws IOException {
        Files.copy(is, Paths.get(filePath), StandardCopyOption.REPLACE_EXISTING);
    }
}
