/*
 * Carries one Git-backed version record of an application object, with Lombok generating accessors
 * and equality for every field. Apart from plain data, its only logic is resolveFilePath, which
 * turns objectType plus moduleId (or objectId for D and T) into a repository-relative path through
 * the private switch below. It reads the current field values, so objectType and the id fields
 * must be set before it is called.
 */
package net.evnerix.platform.application.vo;

import io.swagger.v3.oas.annotations.media.Schema;
import lombok.Data;

import java.util.Date;

/**
 * Git对象版本信息 - 替代 HistoryVersion 表
 * 直接读取Git仓库中的文件版本历史，无需数据库存储
 */
@Data
@Schema(title = "Git对象版本信息", description = "基于Git的版本历史记录，替代HistoryVersion数据库表")
public class GitObjectVersion {

    @Schema(title = "Git commit SHA", description = "完整的40位commit SHA，作为版本唯一标识")
    private String commitId;

    @Schema(title = "短commit SHA", description = "前7位，用于显示")
    private String shortCommitId;

    @Schema(title = "应用ID", description = "所属应用的唯一标识", requiredMode = Schema.RequiredMode.REQUIRED)
    private String applicationId;

    @Schema(title = "模块ID", description = "所属模块ID，用于构建Git文件路径。P/I/W类型必填；D/T类型可省略（objectId即moduleId）")
    private String moduleId;

    @Schema(title = "对象类型", description = "P=页面, I=接口, W=工作流, D=需求文档, T=表结构设计", requiredMode = Schema.RequiredMode.REQUIRED, allowableValues = {"P", "I", "W", "D", "T"})
    private String objectType;

    @Schema(title = "对象ID", description = "pageId / optApiId / flowCode / moduleId（D和T类型时）", requiredMode = Schema.RequiredMode.REQUIRED)
    private String objectId;

    @Schema(title = "Git文件路径", description = "相对于仓库根目录的文件路径，如 modules/M001/pages/P001.json")
    private String filePath;

    @Schema(title = "版本标签", description = "对应 git tag，如 v1.0、release-2024-01")
    private String versionTag;

    @Schema(title = "版本备注", description = "对应 commit message，描述本次变更内容")
    private String versionMemo;

    @Schema(title = "提交时间", description = "Git commit 时间")
    private Date createTime;

    @Schema(title = "提交人", description = "Git commit author")
    private String creator;

    @Schema(title = "租户ID")
    private String topUnit;

    @Schema(title = "版本内容", description = "文件内容JSON字符串 或者 markdown字符串，仅在查询详情时返回")
    private String content;

    /**
     * 根据 objectType 和 moduleId 构建 Git 仓库中的文件路径（相对路径）
     * D（需求文档）和 T（表结构设计）类型时，若 moduleId 为空，则回退使用 objectId
     */
    public String resolveFilePath() {
        // A blank moduleId, such as one made only of spaces, counts as absent and falls through to
        // the type check below.
        if (moduleId != null && !moduleId.isBlank()) {
            return resolveFilePathWithModule(moduleId);
        }
        // D 和 T 类型时，objectId 就是 moduleId
        if ("D".equals(objectType) || "T".equals(objectType)) {
            // For example, objectType T with no moduleId and objectId M001 gives
            // modules/M001/tableDesign.json.
            return resolveFilePathWithModule(objectId);
        }
        throw new IllegalStateException("moduleId 不能为空");
    }

    private String resolveFilePathWithModule(String mid) {
        // Switching on a null objectType throws NullPointerException. For P, module M001 and
        // objectId P001 the path is modules/M001/pages/P001.json, while D and T ignore objectId,
        // so there is one such file per module.
        return switch (objectType) {
            case "P" -> "modules/" + mid + "/pages/" + objectId + ".json";
            case "I" -> "modules/" + mid + "/apis/" + objectId + ".json";
            case "W" -> "modules/" + mid + "/flows/" + objectId + ".json";
            case "D" -> "modules/" + mid + "/requirement.md";
            case "T" -> "modules/" + mid + "/tableDesign.json";
            default -> throw new IllegalArgumentException("不支持的对象类型: " + objectType);
        };
    }
}
