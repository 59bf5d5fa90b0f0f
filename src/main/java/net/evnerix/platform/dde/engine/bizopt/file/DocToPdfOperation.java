/*
 * Converts an Office document to PDF through temp files. The input is copied to a temp path, the
 * converter writes a second temp path, and the result is read into memory and stored as the node's
 * file data set; the finally block removes both temp files. If the converter reports failure, the
 * method returns a 704 response and no data set is stored.
 */
package net.evnerix.platform.dde.engine.bizopt.file;

import com.centit.support.file.FileIOOpt;
import com.centit.support.file.FileSystemOpt;
import com.centit.support.file.FileType;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;

import net.evnerix.platform.dde.engine.BizOperation;
import net.evnerix.platform.dde.model.BizModel;
import net.evnerix.platform.dde.model.DataOptContext;
import net.evnerix.platform.dde.model.FileDataSet;
import net.evnerix.platform.dde.model.OptNode;
import net.evnerix.platform.dde.utils.BizModelJSONTransform;
import net.evnerix.platform.dde.utils.BizOptUtil;
import net.evnerix.platform.dde.utils.OptNodeParamUtil;
import net.evnerix.platform.file.service.FileManager;
import net.evnerix.platform.file.utils.AbstractOfficeToPdf;
import net.evnerix.platform.file.utils.SystemTempFileUtils;
import net.evnerix.platform.framework.common.ResponseData;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 把 Office 文档（file）转为 PDF，文件名换成 .pdf；转不了时节点失败（704）
 */
@Service("docToPdfOperation")
public class DocToPdfOperation implements BizOperation {

    @Autowired
    private FileManager fileManager;

    @Override
    public ResponseData runOpt(BizModel bizModel, OptNode bizOptNode, DataOptContext dataOptContext) throws Exception {
        BizModelJSONTransform transform = new BizModelJSONTransform(bizModel);
        FileDataSet file = OptNodeParamUtil.getFileParam(bizOptNode, transform, fileManager,
            dataOptContext.getOptApiInfo().getApplicationId(), "file");
        // The input temp file has no extension; the converter is told the type separately, from
        // the original file name.
        String inFile = SystemTempFileUtils.getRandomTempFilePath();
        // The output path is created with a pdf extension.
        String outFile = SystemTempFileUtils.getRandomTempFilePath("pdf");
        try {
            try (InputStream inputStream = file.getFileInputStream()) {
                FileIOOpt.writeInputStreamToFile(inputStream, inFile);
            }
            // The source extension comes from the stored file name, so a file whose name doesn't
            // match its content is converted by the wrong rule or fails.
            if (!AbstractOfficeToPdf.office2Pdf(FileType.getFileExtName(file.getFileName()), inFile, outFile)) {
                // The early return still runs the finally block, so both temp files are deleted.
                return BizOptUtil.createResponseData(0, 1, 704, "cannot convert " + file.getFileName() + " to pdf");
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // The whole PDF is loaded into memory before the temp files are removed.
            Files.copy(Path.of(outFile), out);
            // Only the last extension is replaced: "report.docx" becomes "report.pdf".
            bizModel.putDataSet(bizOptNode.getId(), new FileDataSet(FileType.truncateFileExtName(file.getFileName()) + ".pdf",
                out.size(), out).getData());
            return BizOptUtil.createResponseSuccessData(1);
        } finally {
            FileSystemOpt.deleteFile(inFile);
            FileSystemOpt.deleteFile(outFile);
        }
    }
}
