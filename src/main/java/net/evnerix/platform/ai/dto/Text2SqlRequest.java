/*
 * Holds the inputs for generating SQL from text: a database id, optional table ids and the task
 * description, plus the inherited AI request options; Lombok supplies accessors and equality that
 * include the parent's fields.
 */
package net.evnerix.platform.ai.dto;

import io.swagger.v3.oas.annotations.media.Schema;
import lombok.Data;
import lombok.EqualsAndHashCode;

@Schema(name = "工作流生成请求", description = "根据文字描述生成工作流JSON")
@Data
@EqualsAndHashCode(callSuper = true)
public class Text2SqlRequest extends AiRequestOptions {
    @Schema(description = "数据库ID（resourceId），在这个数据库中的表中生成sql", example = "resource123")
    private String databaseId;

    @Schema(description = "表id集合, 在这些表中生成sql，可以为空，优先级高于databaseId", example = "[table001, table002]" )
    private String[] tableIds;

    @Schema(description = "任务文字描述", example = "查询去年所有销售业绩为优秀（任务完成率>90%)的员工列表，并附上其销售总额和排名。")
    private String description;
}
