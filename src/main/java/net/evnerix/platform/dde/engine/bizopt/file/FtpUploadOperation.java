/*
 * Uploads a file named by the node's "file" parameter to an FTP server and, on success, stores
 * that file's data under the node's id. Checks run in this order: server id, server lookup, then
 * the file. Each check that fails returns a 604 message naming the missing parameter, and no
 * connection is made. After the checks, the client comes from the inherited getFtp and the remote
 * name from mergeFileName. A refused store or any exception raised during the transfer gives a 704
 * response.
 */
package net.evnerix.platform.dde.engine.bizopt.file;

import java.io.InputStream;

import net.evnerix.platform.dde.engine.BizOperation;
import net.evnerix.platform.dde.model.BizModel;
import net.evnerix.platform.dde.model.DataOptContext;
import net.evnerix.platform.dde.model.FileDataSet;
import net.evnerix.platform.dde.model.OptNode;
import net.evnerix.platform.dde.utils.BizModelJSONTransform;
import net.evnerix.platform.dde.utils.BizOptUtil;
import net.evnerix.platform.dde.utils.OptNodeParamUtil;
import net.evnerix.platform.file.service.FileManager;
import net.evnerix.platform.framework.common.ResponseData;
import net.evnerix.platform.resource.po.DataService;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.net.ftp.FTPClient;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.MessageSource;
import org.springframework.stereotype.Service;

/**
 * <p>
 * 功能描述：ftp上传实现
 */
@Service("ftpUploadOperation")
public class FtpUploadOperation extends FtpOperationUtil implements BizOperation {

    private static final Logger logger = LoggerFactory.getLogger(FtpUploadOperation.class);

    @Autowired
    private FileManager fileManager;

    @Autowired
    private MessageSource messageSource;

    @Override
    public ResponseData runOpt(BizModel bizModel, OptNode bizOptNode, DataOptContext dataOptContext) throws Exception {
        BizModelJSONTransform modelTransform = new BizModelJSONTransform(bizModel);

        // 解析ftp服务器
        String ftpServiceId = OptNodeParamUtil.getStringParam(bizOptNode, modelTransform, "ftpServerId", null);
        // Blank means null, empty or whitespace-only. The same 604 text is reused for the lookup
        // failure below.
        if (StringUtils.isBlank(ftpServiceId)) {
            return ResponseData.makeErrorMessage(
                    604,
                    messageSource.getMessage("dde.604.data_source_not_found2", new String[]{"ftpServerId"}, dataOptContext.getLocale())
            );
        }

        DataService ftpService = metaDataCache.getDataService(ftpServiceId);
        if (ftpService == null) {
            return ResponseData.makeErrorMessage(
                    604,
                    messageSource.getMessage("dde.604.data_source_not_found2", new String[]{"ftpServerId"}, dataOptContext.getLocale())
            );
        }

        // The file is resolved through FileManager using the application id from the context's API
        // info. A null result means the "file" parameter yielded no file.
        FileDataSet fileData = OptNodeParamUtil.getFileParam(bizOptNode, modelTransform, fileManager, dataOptContext.getOptApiInfo().getApplicationId(), "file");
        if (fileData == null) {
            return ResponseData.makeErrorMessage(
                    604,
                    messageSource.getMessage("dde.604.data_source_not_found2", new String[]{"file"}, dataOptContext.getLocale())
            );
        }

        // The target path is optional and is not checked for blanks.
        String filePath = OptNodeParamUtil.getStringParam(bizOptNode, modelTransform, "filePath", null);

        // 上传文件
        try {
            FTPClient ftpClient = getFtp(ftpService);
            // The remote name reuses the uploaded file's own name, so a file called a.csv is
            // stored as a.csv under the merged path.
            String fullFileName = FtpOperationUtil.mergeFileName(ftpService, filePath, fileData.getFileName());
            boolean uploaded;
            // try-with-resources closes the local input stream as soon as storeFile returns or
            // throws, before the result is checked.
            try (InputStream inputStream = fileData.getFileInputStream()) {
                // storeFile returns false instead of throwing when the server does not accept the
                // upload.
                uploaded = ftpClient.storeFile(fullFileName, inputStream);
            }
            if (!uploaded) {
                logger.error("Failed to upload file: {} to FTP path: {}", fileData.getFileName(), filePath);
                return BizOptUtil.createResponseData(0, 1, 704,
                        messageSource.getMessage("error.upload.failed", null, dataOptContext.getLocale()));
            }
            // On success, the node's output is the same file data that was uploaded.
            bizModel.putDataSet(bizOptNode.getId(), fileData.getData());
            return BizOptUtil.createResponseSuccessData(1);
        } catch (Exception e) {
            logger.error("FTP upload error: {}", e.getMessage(), e);
            return BizOptUtil.createResponseData(0, 1, 704, e.getMessage());
        }
    }

}
