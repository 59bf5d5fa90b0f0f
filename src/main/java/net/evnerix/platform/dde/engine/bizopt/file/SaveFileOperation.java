/*
 * Copies a file parameter into the file service as a new stored file. It builds a FileInfo with
 * name, library, folder, application, top unit and the current user as owner and creator, then
 * saves the content. The FileInfo is stored as a JSON object as this node's data, with a success
 * count of one.
 */
package net.evnerix.platform.dde.engine.bizopt.file;

import com.alibaba.fastjson2.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import net.evnerix.platform.dde.engine.BizOperation;
import net.evnerix.platform.dde.model.BizModel;
import net.evnerix.platform.dde.model.DataOptContext;
import net.evnerix.platform.dde.model.FileDataSet;
import net.evnerix.platform.dde.model.OptNode;
import net.evnerix.platform.dde.utils.BizModelJSONTransform;
import net.evnerix.platform.dde.utils.BizOptUtil;
import net.evnerix.platform.dde.utils.OptNodeParamUtil;
import net.evnerix.platform.file.po.FileInfo;
import net.evnerix.platform.file.service.FileManager;
import net.evnerix.platform.framework.common.ResponseData;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 把文件（file）存入文件服务：文件库 libraryId（默认为接口所属应用的库），文件名 fileName（默认为原名），
 * 所有人为当前用户；节点数据为保存的文件信息（含 fileId）
 */
@Service("saveFileOperation")
public class SaveFileOperation implements BizOperation {

    @Autowired
    private FileManager fileManager;

    @Override
    public ResponseData runOpt(BizModel bizModel, OptNode bizOptNode, DataOptContext dataOptContext) throws Exception {
        BizModelJSONTransform transform = new BizModelJSONTransform(bizModel);
        String applicationId = dataOptContext.getOptApiInfo().getApplicationId();
        FileDataSet file = OptNodeParamUtil.getFileParam(bizOptNode, transform, fileManager, applicationId, "file");
        FileInfo fileInfo = new FileInfo();
        // The file's own name is the fallback, so the stored name only changes when fileName
        // resolves to a value; the library likewise falls back to the application id of the
        // running API.
        fileInfo.setFileName(OptNodeParamUtil.getStringParam(bizOptNode, transform, "fileName", file.getFileName()));
        fileInfo.setLibraryId(OptNodeParamUtil.getStringParam(bizOptNode, transform, "libraryId", applicationId));
        // 存放在库的根目录，根目录的 id 即库的 id
        fileInfo.setFolderId(fileInfo.getLibraryId());
        fileInfo.setApplicationId(applicationId);
        fileInfo.setTopUnit(dataOptContext.fetchTopUnit());
        fileInfo.setFileOwner(dataOptContext.getCurrentUserCode());
        fileInfo.setCreator(dataOptContext.getCurrentUserCode());
        try (InputStream inputStream = file.getFileInputStream()) {
            // The content is read fully first so that the exact byte count can be set as fileSize
            // before saveFile receives a fresh stream over the same bytes.
            byte[] content = inputStream.readAllBytes();
            fileInfo.setFileSize((long) content.length);
            fileManager.saveFile(fileInfo, new ByteArrayInputStream(content));
        }
        // Converted only after saveFile returns, so any fields saveFile fills in on fileInfo
        // appear in the node data.
        bizModel.putDataSet(bizOptNode.getId(), JSONObject.from(fileInfo));
        return BizOptUtil.createResponseSuccessData(1);
    }
}
