/*
 * Works in two directions chosen by optType. The value unzip expands a zip file parameter into a
 * list of file data sets, one per non-directory entry. Any other value packs a list of file
 * parameters into a single in-memory zip. Either way the result becomes this node's data, and the
 * success count is the number of files.
 */
package net.evnerix.platform.dde.engine.bizopt.file;

import com.centit.support.algorithm.DatetimeOpt;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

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

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * optType 为 zip（默认）时把文件列表（file）压缩为一个 zip 文件（fileName）；为 unzip 时把 zip 文件（file）解开为文件列表
 */
@Service("zipUnzipOperation")
public class ZipUnzipOperation implements BizOperation {

    @Autowired
    private FileManager fileManager;

    @Override
    public ResponseData runOpt(BizModel bizModel, OptNode bizOptNode, DataOptContext dataOptContext) throws Exception {
        BizModelJSONTransform transform = new BizModelJSONTransform(bizModel);
        String applicationId = dataOptContext.getOptApiInfo().getApplicationId();
        // Only the exact string unzip selects extraction; a missing or misspelled optType falls
        // through to zipping.
        if ("unzip".equals(OptNodeParamUtil.getStringParam(bizOptNode, transform, "optType", "zip"))) {
            FileDataSet zipFile = OptNodeParamUtil.getFileParam(bizOptNode, transform, fileManager, applicationId, "file");
            List<Map<String, Object>> files = new ArrayList<>();
            try (ZipInputStream zip = new ZipInputStream(zipFile.getFileInputStream())) {
                // getNextEntry advances to the next entry and returns null after the last one,
                // which ends the loop.
                for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
                    if (!entry.isDirectory()) {
                        ByteArrayOutputStream content = new ByteArrayOutputStream();
                        // transferTo on a ZipInputStream reads only up to the end of the current
                        // entry, so each buffer holds one file's uncompressed bytes.
                        zip.transferTo(content);
                        // The entry name is kept as stored, directory prefix included; for
                        // example, docs/a.txt stays docs/a.txt.
                        files.add(new FileDataSet(entry.getName(), content.size(), content).getData());
                    }
                }
            }
            bizModel.putDataSet(bizOptNode.getId(), files);
            return BizOptUtil.createResponseSuccessData(files.size());
        }
        List<FileDataSet> files = OptNodeParamUtil.getFileListParam(bizOptNode, transform, fileManager, applicationId, "file");
        String fileName = OptNodeParamUtil.getStringParam(bizOptNode, transform, "fileName",
            DatetimeOpt.convertDateToString(DatetimeOpt.currentUtilDate(), "yyyyMMdd_HHmmss") + ".zip");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            for (FileDataSet file : files) {
                // Two files with the same name make ZipOutputStream throw a ZipException for the
                // duplicate entry.
                zip.putNextEntry(new ZipEntry(file.getFileName()));
                try (InputStream inputStream = file.getFileInputStream()) {
                    inputStream.transferTo(zip);
                }
                zip.closeEntry();
            }
        }
        // out is read after the try block closes the ZipOutputStream, which writes the central
        // directory; before that point the bytes are not a complete zip.
        bizModel.putDataSet(bizOptNode.getId(), new FileDataSet(fileName, out.size(), out).getData());
        return BizOptUtil.createResponseSuccessData(files.size());
    }
}
