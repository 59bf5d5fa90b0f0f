/*
 * Stores and queries table definitions in F_TABLE_STRUCT, always filtered by service id. It
 * supports case-insensitive name lookup and existence checks, listing tables not yet in publish
 * status 'S', resetting a table's status to 'N', and upserting a definition copied from a
 * MetaTable. A static helper also rewrites free text into space-separated words, each prefixed by
 * + or -. The select queries are built from the entity's mapped column metadata, so they return
 * whole TableStruct rows.
 */
package net.evnerix.platform.resource.dao;

import com.centit.framework.jdbc.dao.BaseDaoImpl;
import com.centit.framework.jdbc.dao.DatabaseOptUtils;
import com.centit.support.algorithm.NumberBaseOpt;
import com.centit.support.compiler.Lexer;
import com.centit.support.database.jsonmaptable.GeneralJsonObjectDao;
import com.centit.support.database.metadata.TableField;
import com.centit.support.database.orm.JpaMetadata;

import java.util.List;

import net.evnerix.platform.resource.po.MetaTable;
import net.evnerix.platform.resource.po.TableStruct;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Strings;
import org.apache.commons.lang3.tuple.Pair;
import org.springframework.stereotype.Repository;

@Repository
public class TableStructDao extends BaseDaoImpl<TableStruct, String> {

    /**
     * Each word takes as its prefix the last + or - seen in the run of punctuation tokens before
     * it, and + if there was none; other punctuation is dropped. If the lexer yields a, -, b, ','
     * and c, the result is "+a -b +c".
     */
    public static String pretreatmentQueryWord(String strQuery) {
        Lexer lexer = new Lexer(strQuery);
        String aWord = lexer.getAWord();
        StringBuilder sQuery = new StringBuilder();
        int words = 0;
        String sopt;
        while(StringUtils.isNotBlank(aWord)){
            sopt = "+";
            while ( Strings.CS.equalsAny(aWord,"+","-",",",".","，","。","：","=","—"))  {
                if(Strings.CS.equalsAny(aWord,"+","-")){
                    sopt = aWord;
                }
                aWord = lexer.getAWord();
            }
            // Skipping punctuation can reach the end of input, so this check stops a trailing
            // operator from being emitted without a word.
            if(StringUtils.isNotBlank(aWord)) {
                if (words > 0)
                    sQuery.append(" ");

                sQuery.append(sopt).append(aWord);
                words++;
            }
            aWord = lexer.getAWord();
        }

        return sQuery.toString();
    }

    public boolean isTableNameExist(String serviceId, String tableName) {
        // Both sides are lowercased, so "Orders" and "ORDERS" count as the same name within one
        // service.
        String sql = " SELECT COUNT(1) FROM F_TABLE_STRUCT WHERE service_id = ? and LOWER(TABLE_NAME) = ? ";
        Integer size = NumberBaseOpt.castObjectToInteger(DatabaseOptUtils.getScalarObjectQuery(this, sql,
            new Object[]{serviceId, tableName.toLowerCase()}));
        return size > 0;
    }

    /**
     * 根据服务Id和表名（不区分大小写）查询表定义
     * @param serviceId 服务Id
     * @param tableName 数据表的名称
     * @return TableStruct 表定义实体
     */
    public TableStruct getTableByName(String serviceId, String tableName ) {
        // Selects every mapped column with the given filter; only the SQL text on the left of the
        // pair is used.
        Pair<String,TableField[]> querySql = GeneralJsonObjectDao.buildSelectSqlWithFields(
            JpaMetadata.fetchTableMapInfo(getPoClass()) , null, false,
            "service_id = ? and LOWER(TABLE_NAME) = ?",false,null);
        List<TableStruct> tables =  listObjectsBySql(querySql.getLeft(),
            new Object[]{serviceId, tableName.toLowerCase()});
        // If several rows match after case folding, the first one returned wins; null means no
        // match.
        if (tables != null && !tables.isEmpty()){
            return tables.get(0);
        }
        return null;
    }

    public List<TableStruct> listNeedPublishedTables(String serviceId){
        Pair<String,TableField[]> querySql = GeneralJsonObjectDao.buildSelectSqlWithFields(
            JpaMetadata.fetchTableMapInfo(TableStruct.class) , null, false,
            "service_id = ? and PUBLISH_STATUS <> 'S' ",false,null);
        return  listObjectsBySql(querySql.getLeft(),new Object[]{serviceId});
    }

    public void resetTableStruct2New(String tableId){
        DatabaseOptUtils.doExecuteSql(this,"update F_TABLE_STRUCT set PUBLISH_STATUS = 'N' where TABLE_ID = ?",
            new Object[]{tableId});
    }

    /**
     * Upsert by table id: a new record is inserted first, then the copy and update below run
     * either way, so a fresh insert is also updated once.
     */
    public void mergeMetaTable(MetaTable metaTable) {
        TableStruct tableStruct = getObjectById(metaTable.getTableId());
        if(tableStruct==null){
            tableStruct = new TableStruct();
            tableStruct.copyMetaTable(metaTable);
            saveNewObject(tableStruct);
        }
        tableStruct.copyMetaTable(metaTable);
        updateObject(tableStruct);
    }
}
