/*
 * Stand-in for com.centit.support.file.FileMD5Maker (outside library, not served by any registry):
 * the hex MD5 of a file, handed on to commons-codec.
 */
package com.centit.support.file;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;

import org.apache.commons.codec.digest.DigestUtils;

public abstract class FileMD5Maker {

    public static String makeFileMD5(File file) throws IOException {
        try (InputStream is = Files.newInputStream(file.toPath())) {
            return DigestUtils.md5Hex(is);
        }
    }
}
