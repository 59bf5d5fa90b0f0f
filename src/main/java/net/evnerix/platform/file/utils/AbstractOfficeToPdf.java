/*
 * Each call works in its own temporary directory, which is removed in every case. An unsupported
 * type, a timeout, a missing output file or an I/O error gives false instead of an exception.
 */
package net.evnerix.platform.file.utils;

import com.centit.support.file.FileSystemOpt;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Office 文档转 PDF（用于预览），转换交给本机的 LibreOffice（soffice --headless --convert-to pdf）；
 * 本机没有 LibreOffice 时转换失败，预览使用原文件
 */
public abstract class AbstractOfficeToPdf {
    private static final Logger logger = LoggerFactory.getLogger(AbstractOfficeToPdf.class);

    private static final Set<String> OFFICE_TYPES = Set.of("doc", "docx", "xls", "xlsx", "ppt", "pptx",
        "odt", "ods", "odp", "rtf");

    public static boolean canTransToPdf(String fileType) {
        // The check ignores case, so "DOCX" passes, and a null type is rejected.
        return fileType != null && OFFICE_TYPES.contains(fileType.toLowerCase());
    }

    public static boolean office2Pdf(String fileType, String inFilePath, String outPdfPath) {
        if (!canTransToPdf(fileType)) {
            return false;
        }
        File workDir = null;
        try {
            // soffice 按输入文件名生成 PDF，先把输入复制成带扩展名的文件
            workDir = Files.createTempDirectory("office2pdf").toFile();
            // The copy is always named "source" with the lower-cased type, so the output is looked
            // for as "source.pdf" in the same directory.
            File source = new File(workDir, "source." + fileType.toLowerCase());
            Files.copy(new File(inFilePath).toPath(), source.toPath());
            Process process = new ProcessBuilder("soffice", "--headless", "--convert-to", "pdf",
                "--outdir", workDir.getPath(), source.getPath()).redirectErrorStream(true).start();
            // After 120 seconds the process is killed and false is returned, and the finally block
            // still removes the directory.
            if (!process.waitFor(120, TimeUnit.SECONDS)) {
                process.destroyForcibly();
                return false;
            }
            File pdf = new File(workDir, "source.pdf");
            if (!pdf.isFile()) {
                return false;
            }
            // REPLACE_EXISTING overwrites any earlier PDF at the target path.
            Files.move(pdf.toPath(), new File(outPdfPath).toPath(), StandardCopyOption.REPLACE_EXISTING);
            return true;
        } catch (IOException e) {
            logger.warn("office2Pdf {} : {}", StringUtils.defaultString(inFilePath), e.getMessage());
            return false;
        } catch (InterruptedException e) {
            // The interrupt flag is restored so that callers can still see it.
            Thread.currentThread().interrupt();
            return false;
        } finally {
            // workDir stays null when the temporary directory cannot be created, and then nothing
            // is deleted.
            if (workDir != null) {
                FileSystemOpt.deleteDirect(workDir.getPath());
            }
        }
    }
}
