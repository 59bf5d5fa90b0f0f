/*
 * Holds one index definition and turns it into index DDL for a chosen database type.
 * buildCreateIndexSql takes the upper-cased index type and builds the statement "create ... index
 * <name> on <table> (<fields> )", with the fields rendered by StringBaseOpt. BITMAP, HASH and
 * FULLTEXT give real DDL only on the one database type that supports each of them. On any other
 * database they give a line starting with "--", so the caller still gets a string it can run
 * without error. indexComment is not used when building the SQL.
 */
package net.evnerix.platform.resource.vo;

import com.centit.support.algorithm.StringBaseOpt;
import com.centit.support.database.utils.DBType;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;

import lombok.Data;

import org.apache.commons.lang3.StringUtils;

/**
 * 表索引信息
 */
@Data
@Schema(title = "表索引信息", description = "数据库表的索引定义")
public class TableIndexInfo {
    /**
     * 索引名称
     */
    @Schema(title = "索引名称", description = "数据库中的索引名")
    String indexName;
    /**
     * 索引类型: NORMAL-普通 UNIQUE-唯一 BITMAP-位图索引(仅Oracle)
     * HASH-哈希索引(仅MySQL) FULLTEXT-全文索引(仅MySQL)
     */
    @Schema(title = "索引类型", description = "索引类型：NORMAL-普通索引 UNIQUE-唯一索引 " +
        "BITMAP-位图索引(仅Oracle) HASH-哈希索引(仅MySQL) FULLTEXT-全文索引(仅MySQL)")
    String indexType;
    /**
     * 索引说明
     */
    @Schema(title = "索引说明", description = "索引的备注或说明")
    String indexComment;

    /**
     * 索引字段
     */
    @Schema(title = "索引字段", description = "组成该索引的字段名列表")
    List<String> indexFields;

    /**
     * 构建创建索引的 SQL 语句
     * @param tableName 表名
     * @param dbType 数据库类型
     * @return 创建索引的 SQL
     */
    public String buildCreateIndexSql(String tableName, DBType dbType) {
        StringBuilder sql = new StringBuilder();
        // A null or blank type counts as NORMAL, and matching ignores case, so "unique" and
        // "UNIQUE" give the same statement.
        String type = StringUtils.isBlank(this.indexType) ? "NORMAL" : this.indexType.toUpperCase();

        switch (type) {
            case "UNIQUE":
                // 创建唯一索引
                sql.append("create unique index ").append(this.indexName)
                   .append(" on \r\n  ").append(tableName)
                   .append(" (").append(StringBaseOpt.objectToString(this.indexFields)).append(" )");
                break;

            case "BITMAP":
                // 创建位图索引（仅 Oracle）
                if (dbType == DBType.Oracle) {
                    // Only reached when dbType is Oracle. For every other database the result is
                    // just the comment line below.
                    sql.append("create bitmap index ").append(this.indexName)
                       .append(" on \r\n  ").append(tableName)
                       .append(" (").append(StringBaseOpt.objectToString(this.indexFields)).append(" )");
                } else {
                    sql.append("-- 仅Oracle 支持 BITMAP 索引");
                }
                break;

            case "HASH":
                // 创建哈希索引（仅 MySQL）
                if (dbType == DBType.MySql) {
                    // MySQL places "using hash" after the index name and before the on clause.
                    sql.append("create index ").append(this.indexName).append(" using hash")
                       .append(" on \r\n  ").append(tableName)
                       .append(" (").append(StringBaseOpt.objectToString(this.indexFields)).append(" )");
                } else {
                    sql.append("-- 仅MySQL 支持 HASH 索引");
                }
                break;

            case "FULLTEXT":
                // 创建全文索引（仅 MySQL）
                if (dbType == DBType.MySql) {
                    // Besides the MySQL check, this branch adds the ngram parser clause to the
                    // closing parenthesis.
                    sql.append("create fulltext index ").append(this.indexName)
                       .append(" on \r\n  ").append(tableName)
                       .append(" (").append(StringBaseOpt.objectToString(this.indexFields)).append(" ) WITH PARSER ngram");
                } else {
                    sql.append("-- 仅MySQL 支持 FULLTEXT 索引");
                }
                break;

            case "NORMAL":
            // Any type that is not recognised falls through to a plain index. For example,
            // "SPATIAL" gives "create index ...".
            default:
                // 创建普通索引
                sql.append("create index ").append(this.indexName)
                   .append(" on \r\n  ").append(tableName)
                   .append(" (").append(StringBaseOpt.objectToString(this.indexFields)).append(" )");
                break;
        }

        // The SQL gets no trailing semicolon.
        return sql.toString();
    }

}
