/*
 * Merges the files given by a node's "file" parameter into one PDF and stores it as that node's
 * data set in the business model. runOpt resolves the file list for the API's application,
 * collects each available input stream and merges them in memory with PdfUtil. It wraps the bytes
 * in a FileDataSet named from "fileName" or a timestamp, and closes every collected stream in a
 * finally block. Only fileType "pdf" is merged.
 */
package net.evnerix.platform.dde.engine.bizopt.file;

import com.centit.support.algorithm.DatetimeOpt;
import com.centit.support.office.PdfUtil;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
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
import net.evnerix.platform.framework.common.ResponseData;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.MessageSource;
import org.springframework.stereotype.Service;

@Service("mergeFileOperation")
public class MergeFileOperation implements BizOperation {
    private static final Logger logger = LoggerFactory.getLogger(MergeFileOperation.class);

    @Autowired
    private FileManager fileManager;

    @Autowired
    private MessageSource messageSource;

    @Override
    public ResponseData runOpt(BizModel bizModel, OptNode bizOptNode, DataOptContext dataOptContext) throws Exception {
        BizModelJSONTransform transform = new BizModelJSONTransform(bizModel);
        List<FileDataSet> fileDataList = OptNodeParamUtil.getFileListParam(bizOptNode,
            transform, fileManager, dataOptContext.getOptApiInfo().getApplicationId(), "file");
        // A null or empty list ends the operation with error 604 before any other parameter is
        // read.
        if (fileDataList == null || fileDataList.isEmpty()) { // 数据不存在
            return ResponseData.makeErrorMessage(604,
                messageSource.getMessage("dde.604.data_source_not_found2",
                    new String[]{"file"}, dataOptContext.getLocale()));
        }

        // fileType defaults to "pdf"; any other value skips the merge and falls through to the
        // final success response with count 0.
        String fileType = OptNodeParamUtil.getStringParam(bizOptNode, transform, "fileType", "pdf");
        if("pdf".equals(fileType)) {
            try {
                String fileName = OptNodeParamUtil.getStringParam(bizOptNode, transform, "fileName", "");
                if(StringUtils.isBlank(fileName)) {
                    // The fallback name uses second resolution plus ".pdf", so two merges within
                    // the same second get the same name.
                    fileName = DatetimeOpt.convertDateToString(DatetimeOpt.currentUtilDate(), "yyyyMMdd_HHmmss") + ".pdf";
                }
                ByteArrayOutputStream bytesOS = new ByteArrayOutputStream();
                List<InputStream> osPdfs = new ArrayList<>();
                try {
                    for (FileDataSet file : fileDataList) {
                        // Null entries and files without a stream are skipped silently, so fewer
                        // files than listed may be merged.
                        if (file != null) {
                            InputStream inputStream = file.getFileInputStream();
                            if (inputStream != null) {
                                osPdfs.add(inputStream);
                            }
                        }
                    }
                    // When every entry was skipped, the same 604 error is returned as for an empty
                    // list.
                    if (osPdfs.isEmpty()) {
                        return ResponseData.makeErrorMessage(604,
                            messageSource.getMessage("dde.604.data_source_not_found2",
                                new String[]{"file"}, dataOptContext.getLocale()));
                    }

                    // Pages are written into bytesOS in the order the streams were collected.
                    PdfUtil.mergePdfFiles(bytesOS, osPdfs);

                    // The size is read after the merge, so it is the merged PDF's byte count.
                    FileDataSet mergedFile = new FileDataSet(fileName, bytesOS.size(), bytesOS);

                    // The result is stored under this node's id.
                    bizModel.putDataSet(bizOptNode.getId(), mergedFile.getData());
                    return BizOptUtil.createResponseSuccessData(1);
                } finally {
                    // This runs on every exit from the inner try, including the 604 return; a
                    // failed close is only logged, so the remaining streams are still closed.
                    for (InputStream inputStream : osPdfs) {
                        try {
                            inputStream.close();
                        } catch (Exception e) {
                            logger.warn("Failed to close input stream", e);
                        }
                    }
                }
            } catch (Exception e) {
                // Failures from the name lookup, stream collection or merge become code 704
                // carrying the exception message.
                logger.error("Failed to merge PDF files", e);
                return BizOptUtil.createResponseData(0, 0, 704,
                    e.getMessage());
            }
        }

        return BizOptUtil.createResponseSuccessData(0);
    }
}
