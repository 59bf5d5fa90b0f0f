/*
 * Checks a file before later nodes use it. The content is copied to a temp file so its real size
 * can be measured and a PDF can be scanned by path. The temp file is removed on every exit. The
 * result is stored as the node's data set whether or not the file passes, and the same reason
 * decides between a success response and one carrying the rejection message.
 */
package net.evnerix.platform.dde.engine.bizopt.file;

import com.alibaba.fastjson2.JSONObject;
import com.centit.support.file.FileIOOpt;
import com.centit.support.file.FileSystemOpt;
import com.centit.support.file.FileType;
import com.centit.support.office.PdfUtil;

import java.io.InputStream;
import java.util.List;

import net.evnerix.platform.dde.engine.BizOperation;
import net.evnerix.platform.dde.model.BizModel;
import net.evnerix.platform.dde.model.DataOptContext;
import net.evnerix.platform.dde.model.FileDataSet;
import net.evnerix.platform.dde.model.OptNode;
import net.evnerix.platform.dde.utils.BizModelJSONTransform;
import net.evnerix.platform.dde.utils.BizOptUtil;
import net.evnerix.platform.dde.utils.OptNodeParamUtil;
import net.evnerix.platform.file.service.FileManager;
import net.evnerix.platform.file.utils.SystemTempFileUtils;
import net.evnerix.platform.file.utils.UploadDownloadUtils;
import net.evnerix.platform.framework.common.ResponseData;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 检查文件（file）：扩展名不是可执行的类型、在 fileTypes（有时）之中、不大于 maxSize 字节（大于 0 时）、
 * PDF 中没有 JavaScript；节点数据为 {fileName, fileType, fileSize, pass, reason}，不通过时记一条错误
 */
@Service("checkFileOperation")
public class CheckFileOperation implements BizOperation {

    @Autowired
    private FileManager fileManager;

    @Override
    public ResponseData runOpt(BizModel bizModel, OptNode bizOptNode, DataOptContext dataOptContext) throws Exception {
        BizModelJSONTransform transform = new BizModelJSONTransform(bizModel);
        FileDataSet file = OptNodeParamUtil.getFileParam(bizOptNode, transform, fileManager,
            dataOptContext.getOptApiInfo().getApplicationId(), "file");
        // A null or empty list allows every type. Otherwise the extension must equal an entry
        // exactly, since List.contains is case-sensitive.
        List<String> fileTypes = OptNodeParamUtil.getStringListParam(bizOptNode, transform, "fileTypes");
        // The limit is read as an int, so it can't exceed Integer.MAX_VALUE bytes; 0 or less turns
        // the size check off.
        long maxSize = OptNodeParamUtil.getIntParam(bizOptNode, transform, "maxSize", 0);
        String fileType = FileType.getFileExtName(file.getFileName());
        // The size comes from the copied bytes rather than any size stored with the file.
        String tempFile = SystemTempFileUtils.getRandomTempFilePath();
        // The finally block deletes the temp file even when copying or PDF scanning throws.
        try {
            try (InputStream inputStream = file.getFileInputStream()) {
                FileIOOpt.writeInputStreamToFile(inputStream, tempFile);
            }
            long fileSize = FileSystemOpt.fetchFileSize(tempFile);
            String reason = null;
            // The checks run in order and the first failure wins: an oversized file with an
            // executable extension is reported only as executable.
            if (UploadDownloadUtils.hasSensitiveExtName(file.getFileName())) {
                reason = "executable file type: " + fileType;
            } else if (fileTypes != null && !fileTypes.isEmpty() && !fileTypes.contains(fileType)) {
                reason = "file type not allowed: " + fileType;
            } else if (maxSize > 0 && fileSize > maxSize) {
                reason = "file larger than " + maxSize + " bytes";
            } else if ("pdf".equals(fileType) && PdfUtil.pdfContainsJSAction(tempFile)) {
                reason = "pdf with javascript";
            }
            // The data set is written before returning, so later nodes can read pass and reason
            // even when the check fails.
            bizModel.putDataSet(bizOptNode.getId(), JSONObject.of("fileName", file.getFileName(), "fileType", fileType,
                "fileSize", fileSize, "pass", reason == null, "reason", reason));
            // A failed check returns a response that carries the reason text; it does not throw.
            return reason == null ? BizOptUtil.createResponseSuccessData(1) : BizOptUtil.createResponseData(0, 1, 0, reason);
        } finally {
            FileSystemOpt.deleteFile(tempFile);
        }
    }
}
