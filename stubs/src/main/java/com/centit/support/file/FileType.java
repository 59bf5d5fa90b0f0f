/*
 * Stand-in for com.centit.support.file.FileType (outside library, not served by any registry):
 * file name extension helpers.
 */
package com.centit.support.file;

import org.apache.commons.io.FilenameUtils;

public abstract class FileType {

    /** The extension without the dot, lower case; "" when the name has none. */
    public static String getFileExtName(String fileName) {
        return fileName == null ? "" : FilenameUtils.getExtension(fileName).toLowerCase();
    }

    /** The name without its extension: "report.docx" gives "report". */
    public static String truncateFileExtName(String fileName) {
        return FilenameUtils.removeExtension(fileName);
    }
}
