/*
 * Publishes the file-related business operations to the BizOptFlow under short string keys once
 * Spring has finished injecting this component. Nineteen operations are Spring beans injected by
 * their bean names, and three more are created directly with new inside the registration method.
 * All twenty-two keys are distinct, so each key maps to exactly one operation. Nothing else in
 * this class is used after registration; it exists only to perform that one-time setup.
 */
package net.evnerix.platform.dde.engine.bizopt.file;

import jakarta.annotation.PostConstruct;

import net.evnerix.platform.dde.engine.BizOptFlow;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
public class AFileOperationRegister {
    /**
     * The registry that receives every operation; it must be injected before registerOperation
     * runs.
     */
    @Autowired
    protected BizOptFlow bizOptFlow;

    @Autowired
    @Qualifier("excelImportOperation")
    protected ExcelImportOperation excelImportOperation;

    @Autowired
    @Qualifier("excelExportOperation")
    protected ExcelExportOperation excelExportOperation;

    @Autowired
    @Qualifier("zipUnzipOperation")
    protected ZipUnzipOperation zipUnzipOperation;

    @Autowired
    @Qualifier("docReportOperation")
    protected DocReportOperation docReportOperation;

    @Autowired
    @Qualifier("markAndShadeOperation")
    protected MarkAndShadeOperation markAndShadeOperation;

    @Autowired
    @Qualifier("qrCodeOperation")
    protected QrCodeOperation qrCodeOperation;

    @Autowired
    @Qualifier("loadFileOperation")
    protected LoadFileOperation loadFileOperation;

    @Autowired
    @Qualifier("saveFileOperation")
    protected SaveFileOperation saveFileOperation;

    @Autowired
    @Qualifier("deleteFileOperation")
    protected DeleteFileOperation deleteFileOperation;

    @Autowired
    @Qualifier("authFileAccessOperation")
    protected AuthFileAccessOperation authFileAccessOperation;

    @Autowired
    @Qualifier("docToPdfOperation")
    protected DocToPdfOperation docToPdfOperation;

    @Autowired
    @Qualifier("ftpUploadOperation")
    protected FtpUploadOperation ftpUploadOperation;

    @Autowired
    @Qualifier("ftpDownloadOperation")
    protected FtpDownloadOperation ftpDownloadOperation;

    @Autowired
    @Qualifier("mergeFileOperation")
    protected MergeFileOperation mergeFileOperation;

    @Autowired
    @Qualifier("readCsvOperation")
    protected ReadCsvOperation readCsvOperation;

    @Autowired
    @Qualifier("readObjectFileOperation")
    protected ReadObjectFileOperation readObjectFileOperation;

    @Autowired
    @Qualifier("sqliteExportOperation")
    protected SqliteExportOperation sqliteExportOperation;

    @Autowired
    @Qualifier("sqliteImportOperation")
    protected SqliteImportOperation sqliteImportOperation;

    @Autowired
    @Qualifier("checkFileOperation")
    protected CheckFileOperation checkFileOperation;

    @PostConstruct
    void registerOperation() {
        // The first argument is the key under which the flow records the operation; the second is
        // the instance it will use.
        bizOptFlow.registerOperation("excelIn", excelImportOperation);
        bizOptFlow.registerOperation("excelOut", excelExportOperation);
        bizOptFlow.registerOperation("zip", zipUnzipOperation);
        bizOptFlow.registerOperation("report", docReportOperation);
        bizOptFlow.registerOperation("markShade", markAndShadeOperation);
        bizOptFlow.registerOperation("qrCode", qrCodeOperation);
        bizOptFlow.registerOperation("fileLoad", loadFileOperation);
        bizOptFlow.registerOperation("fileSave", saveFileOperation);
        bizOptFlow.registerOperation("fileDelete", deleteFileOperation);
        bizOptFlow.registerOperation("fileAuth", authFileAccessOperation);
        // ChartImageOperation is built with new rather than injected, so it does not come from the
        // Spring context.
        bizOptFlow.registerOperation("chartImage", new ChartImageOperation());
        bizOptFlow.registerOperation("toPdf", docToPdfOperation);

        bizOptFlow.registerOperation("ftpUpload", ftpUploadOperation);
        bizOptFlow.registerOperation("ftpDownload", ftpDownloadOperation);

        bizOptFlow.registerOperation("fileCheck", checkFileOperation);

        bizOptFlow.registerOperation("fileMerge", mergeFileOperation);

        bizOptFlow.registerOperation("csvRead", readCsvOperation);
        // The CSV writer is also created directly, while its reader counterpart is the injected
        // bean.
        bizOptFlow.registerOperation("csvWrite", new WriteCsvOperation());

        bizOptFlow.registerOperation("objRead", readObjectFileOperation);
        // The object-file writer is likewise created directly, while the reader is injected.
        bizOptFlow.registerOperation("objWrite", new WriteObjectFileOperation());

        bizOptFlow.registerOperation("sqliteOut", sqliteExportOperation);
        bizOptFlow.registerOperation("sqliteIn", sqliteImportOperation);
    }
}
