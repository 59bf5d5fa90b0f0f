/*
 * Queries folder rows. It checks whether a name is taken within one parent folder, lists one level
 * of children for several parents, and gathers every descendant of a folder level by level.
 */
package net.evnerix.platform.file.dao;

import com.centit.framework.jdbc.dao.BaseDaoImpl;
import com.centit.framework.jdbc.dao.DatabaseOptUtils;
import com.centit.support.algorithm.CollectionsOpt;
import com.centit.support.algorithm.NumberBaseOpt;

import java.util.ArrayList;
import java.util.List;

import net.evnerix.platform.file.po.FileFolderInfo;

import org.springframework.stereotype.Repository;

@Repository
public class FileFolderInfoDao extends BaseDaoImpl<FileFolderInfo, String> {

    /**
     * 同一上级文件夹下是否已有同名文件夹
     */
    public boolean isExistFolder(String parentFolder, String folderName) {
        String sql = "select count(*) from F_file_folder_info where parent_folder = ? and folder_name = ?";
        // A null count is read as 0, which gives false.
        return NumberBaseOpt.castObjectToInteger(DatabaseOptUtils.getScalarObjectQuery(this, sql,
            new Object[]{parentFolder, folderName}), 0) > 0;
    }

    /**
     * 下一层子文件夹
     */
    public List<FileFolderInfo> listSubFoldersByParentIds(List<String> parentIds) {
        // The parentFolder_in filter matches any of the given ids in one query.
        return listObjectsByProperties(CollectionsOpt.createHashMap("parentFolder_in", parentIds));
    }

    /**
     * 所有层级的子孙文件夹，上级在前、下级在后
     */
    public List<FileFolderInfo> listSubFolders(String folderId) {
        List<FileFolderInfo> allFolders = new ArrayList<>();
        List<String> parentIds = List.of(folderId);
        // Each pass queries the children of the previous level, and the loop ends at a level with
        // no children. This makes one query per level plus a final empty one. The starting folder
        // itself is not included.
        while (!parentIds.isEmpty()) {
            List<FileFolderInfo> children = listSubFoldersByParentIds(parentIds);
            allFolders.addAll(children);
            parentIds = children.stream().map(FileFolderInfo::getFolderId).toList();
        }
        return allFolders;
    }
}
