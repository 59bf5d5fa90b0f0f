/*
 * Stand-in for com.centit.support.algorithm.ZipCompressor (outside library, not served by any
 * registry): zip writing, handed on to commons-compress.
 */
package com.centit.support.algorithm;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipArchiveOutputStream;

public abstract class ZipCompressor {

    public static ZipArchiveOutputStream convertToZipOutputStream(OutputStream os) {
        ZipArchiveOutputStream out = new ZipArchiveOutputStream(os);
        out.setEncoding(StandardCharsets.UTF_8.name());
        return out;
    }

    /** Writes the stream as the entry basedir + fileName. */
    public static void compressFile(InputStream is, String fileName, ZipArchiveOutputStream out, String basedir)
        throws IOException {
        out.putArchiveEntry(new ZipArchiveEntry(basedir + fileName));
        is.transferTo(out);
        out.closeArchiveEntry();
    }

    /** Zips the folder's files, named by their paths inside it, into zipFile. */
    public static void compress(String zipFile, String folder) throws IOException {
        Path root = Path.of(folder);
        try (ZipArchiveOutputStream out = convertToZipOutputStream(Files.newOutputStream(Path.of(zipFile)));
             Stream<Path> files = Files.walk(root)) {
            for (Path file : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator) {
                try (InputStream is = Files.newInputStream(file)) {
                    compressFile(is, root.relativize(file).toString().replace('\\', '/'), out, "");
                }
            }
        }
    }
}
