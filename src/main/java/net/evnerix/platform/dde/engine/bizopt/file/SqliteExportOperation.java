/*
 * Writes row data into a new SQLite database in a temporary file, with one table whose columns are
 * the field names gathered from all rows. It then reads the finished file back into memory as a
 * file data set for this node and deletes the temporary file. The success count is the number of
 * rows.
 */
package net.evnerix.platform.dde.engine.bizopt.file;

import com.centit.support.database.utils.DatabaseAccess;
import com.centit.support.file.FileSystemOpt;

import java.io.ByteArrayOutputStream;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import net.evnerix.platform.dde.engine.BizOperation;
import net.evnerix.platform.dde.model.BizModel;
import net.evnerix.platform.dde.model.DataOptContext;
import net.evnerix.platform.dde.model.FileDataSet;
import net.evnerix.platform.dde.model.OptNode;
import net.evnerix.platform.dde.utils.BizModelJSONTransform;
import net.evnerix.platform.dde.utils.BizOptUtil;
import net.evnerix.platform.dde.utils.DataSetOptUtil;
import net.evnerix.platform.dde.utils.OptNodeParamUtil;
import net.evnerix.platform.file.utils.SystemTempFileUtils;
import net.evnerix.platform.framework.common.ResponseData;

import org.springframework.stereotype.Service;

/**
 * 把数据行（data）导出为 SQLite 数据库文件（fileName）中的一张表（tableName，默认 data），字段为各行字段名的并集
 */
@Service("sqliteExportOperation")
public class SqliteExportOperation implements BizOperation {

    @Override
    public ResponseData runOpt(BizModel bizModel, OptNode bizOptNode, DataOptContext dataOptContext) throws Exception {
        BizModelJSONTransform transform = new BizModelJSONTransform(bizModel);
        List<Map<String, Object>> rows = DataSetOptUtil.objectToDataList(OptNodeParamUtil.getParam(bizOptNode, transform, "data"));
        String tableName = OptNodeParamUtil.getStringParam(bizOptNode, transform, "tableName", "data");
        // With tableName left at data, the file is named data.db.
        String fileName = OptNodeParamUtil.getStringParam(bizOptNode, transform, "fileName", tableName + ".db");
        List<String> columns = DataSetOptUtil.fetchFieldNames(rows);
        String dbFile = SystemTempFileUtils.getRandomTempFilePath("db");
        try {
            try (Connection conn = DriverManager.getConnection("jdbc:sqlite:" + dbFile)) {
                // Table and column names are wrapped in double quotes so names with spaces or
                // mixed case survive. Columns get no declared type, so SQLite keeps each value
                // with its own type.
                DatabaseAccess.doExecuteSql(conn, "create table \"" + tableName + "\" (" + String.join(", ",
                    columns.stream().map(c -> "\"" + c + "\"").toList()) + ")");
                // There is one placeholder per column; for example, three columns give values (?,
                // ?, ?). Every insert therefore supplies the columns in the same order as the
                // create statement.
                try (PreparedStatement insert = conn.prepareStatement("insert into \"" + tableName + "\" values ("
                    + String.join(", ", Collections.nCopies(columns.size(), "?")) + ")")) {
                    // row::get yields null for a field the row lacks, so a row missing some of the
                    // collected fields inserts NULL in those columns.
                    for (Map<String, Object> row : rows) {
                        // SQLite 把 BigDecimal 存为文本，按数字存
                        DatabaseAccess.setQueryStmtParameters(insert, columns.stream().map(row::get)
                            .map(value -> value instanceof BigDecimal decimal ? decimal.doubleValue() : value).toArray());
                        insert.executeUpdate();
                    }
                }
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // The copy happens only after the connection has been closed, so the bytes read are
            // those of the completed database.
            Files.copy(Path.of(dbFile), out);
            bizModel.putDataSet(bizOptNode.getId(), new FileDataSet(fileName, out.size(), out).getData());
            return BizOptUtil.createResponseSuccessData(rows.size());
        } finally {
            // Runs whether the export succeeds or throws, removing the temporary database.
            FileSystemOpt.deleteFile(dbFile);
        }
    }
}
