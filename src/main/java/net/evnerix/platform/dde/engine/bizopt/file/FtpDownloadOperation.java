/*
 * Fetches one file from an FTP server into memory and stores it as this node's data set. The FTP
 * server id, an optional path and a required file name are read from the node's parameters. The
 * server is looked up in the inherited metaDataCache, and the client comes from the inherited
 * getFtp. Missing or unknown input returns a 604 message before any FTP call. A refused transfer
 * or an IOException returns a 704 response.
 */
package net.evnerix.platform.dde.engine.bizopt.file;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import net.evnerix.platform.dde.engine.BizOperation;
import net.evnerix.platform.dde.model.BizModel;
import net.evnerix.platform.dde.model.DataOptContext;
import net.evnerix.platform.dde.model.FileDataSet;
import net.evnerix.platform.dde.model.OptNode;
import net.evnerix.platform.dde.utils.BizModelJSONTransform;
import net.evnerix.platform.dde.utils.BizOptUtil;
import net.evnerix.platform.dde.utils.OptNodeParamUtil;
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
 * 功能描述：ftp下载实现
 */
@Service("ftpDownloadOperation")
public class FtpDownloadOperation extends FtpOperationUtil implements BizOperation {

    private static final Logger logger = LoggerFactory.getLogger(FtpDownloadOperation.class);

    @Autowired
    private MessageSource messageSource;

    @Override
    public ResponseData runOpt(BizModel bizModel, OptNode bizOptNode, DataOptContext dataOptContext) throws Exception {
        // The transform is passed to every parameter lookup below, which reads the node's
        // parameters together with this business model.
        BizModelJSONTransform modelTransform = new BizModelJSONTransform(bizModel);

        // 解析ftp服务器id
        String ftpServiceId = OptNodeParamUtil.getStringParam(bizOptNode, modelTransform, "ftpServerId", null);
        // isBlank treats null, empty and whitespace-only ids alike, and the message names the
        // "ftpServerId" parameter.
        if (StringUtils.isBlank(ftpServiceId)) {
            return ResponseData.makeErrorMessage(
                    604,
                    messageSource.getMessage("dde.604.data_source_not_found2", new String[]{"ftpServerId"}, dataOptContext.getLocale())
            );
        }

        DataService ftpService = metaDataCache.getDataService(ftpServiceId);
        // An id that matches no data service gets the same 604 text as a missing id, so the
        // message alone does not tell the two apart.
        if (ftpService == null) {
            return ResponseData.makeErrorMessage(
                    604,
                    messageSource.getMessage("dde.604.data_source_not_found2", new String[]{"ftpServerId"}, dataOptContext.getLocale())
            );
        }

        // filePath has no blank check, so a null or empty path goes straight into mergeFileName.
        String filePath = OptNodeParamUtil.getStringParam(bizOptNode, modelTransform, "filePath", null);

        // 解析文件名
        String fileName = OptNodeParamUtil.getStringParam(bizOptNode, modelTransform, "fileName", null);
        // Unlike filePath, the file name is required, and a blank one stops the operation here.
        if (StringUtils.isBlank(fileName)) {
            return ResponseData.makeErrorMessage(
                    604,
                    messageSource.getMessage("dde.604.data_source_not_found2", new String[]{"fileName"}, dataOptContext.getLocale())
            );
        }

        try {
            FTPClient ftpClient = getFtp(ftpService);
            String fullFileName = FtpOperationUtil.mergeFileName(ftpService, filePath, fileName);
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            // retrieveFile writes the whole remote file into the in-memory buffer and returns
            // false, rather than throwing, when the transfer does not complete.
            boolean retrieved = ftpClient.retrieveFile(fullFileName, outputStream);
            if (!retrieved) {
                logger.error("Failed to download file: {} from FTP path: {}", fileName, filePath);
                // A refused download becomes a 704 response, which keeps it apart from the 604
                // code used for bad parameters.
                return BizOptUtil.createResponseData(0, 1, 704,
                        messageSource.getMessage("error.download.failed", null, dataOptContext.getLocale()));
            }
            // The size is read from the filled buffer, so it equals the bytes received; for
            // example, a 2048-byte remote file gives 2048.
            FileDataSet fileDataSet = new FileDataSet(fileName, outputStream.size(),
                    outputStream);
            // Only getData() is stored, keyed by the node id, so later nodes find the downloaded
            // file under that id.
            bizModel.putDataSet(bizOptNode.getId(), fileDataSet.getData());
            return BizOptUtil.createResponseSuccessData(1);
        } catch (IOException e) {
            // Only IOException is caught here; any other exception leaves runOpt through its
            // throws clause. The exception message becomes the response text.
            logger.error("FTP download error: {}", e.getMessage(), e);
            return BizOptUtil.createResponseData(0, 1, 704, e.getMessage());
        }
    }
}
