/*
 * Request body carrying a single user code for an issue's assignee, with getters and setters
 * generated by Lombok's @Data.
 */
package net.evnerix.platform.pm.dto;

import io.swagger.v3.oas.annotations.media.Schema;
import lombok.Data;

@Data
@Schema(title = "Issue 负责人请求")
public class IssueAssigneeRequest {

    @Schema(title = "负责人用户代码", description = "传空字符串或 null 清空负责人")
    private String userCode;
}
