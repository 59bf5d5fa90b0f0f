/*
 * Loads an SQLite database file given as a parameter and copies it to a temporary path so the
 * SQLite JDBC driver can open it. It reads every row of one table as JSON objects into this node's
 * data, then deletes the temporary file. The success count is the row count.
 */
package net.evnerix.platform.dde.engine.bizopt.file;

import com.alibaba.fastjson2.JSONArray;
import com.centit.support.database.utils.DatabaseAccess;
import com.centit.support.file.FileIOOpt;
import com.centit.support.file.FileSystemOpt;

import java.io.InputStream;
import java.sql.Connection;
import java.sql.DriverManager;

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
import net.evnerix.platform.framework.common.ResponseData;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 从 SQLite 数据库文件（file）读出一张表（tableName，默认 data）的数据行
 */
@Service("sqliteImportOperation")
public class SqliteImportOperation implements BizOperation {

    @Autowired
    private FileManager fileManager;

    @Override
    public ResponseData runOpt(BizModel bizModel, OptNode bizOptNode, DataOptContext dataOptContext) throws Exception {
        BizModelJSONTransform transform = new BizModelJSONTransform(bizModel);
        FileDataSet file = OptNodeParamUtil.getFileParam(bizOptNode, transform, fileManager,
            dataOptContext.getOptApiInfo().getApplicationId(), "file");
        String tableName = OptNodeParamUtil.getStringParam(bizOptNode, transform, "tableName", "data");
        String dbFile = SystemTempFileUtils.getRandomTempFilePath("db");
        try {
            // The input stream is closed before the connection opens, so the file is fully written
            // when SQLite reads it.
            try (InputStream inputStream = file.getFileInputStream()) {
                FileIOOpt.writeInputStreamToFile(inputStream, dbFile);
            }
            JSONArray rows;
            try (Connection conn = DriverManager.getConnection("jdbc:sqlite:" + dbFile)) {
                // The table name is placed in double quotes and the query has no parameters, hence
                // the null parameter map. A missing table makes the driver throw, and the
                // exception propagates after the connection closes.
                rows = DatabaseAccess.findObjectsByNamedSqlAsJSON(conn, "select * from \"" + tableName + "\"", null);
            }
            bizModel.putDataSet(bizOptNode.getId(), rows);
            return BizOptUtil.createResponseSuccessData(rows.size());
        } finally {
            // Runs whether the read succeeds or throws.
            FileSystemOpt.deleteFile(dbFile);
        }
    }
}
