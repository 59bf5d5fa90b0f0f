/*
 * Request body carrying a single issue state code; Lombok's @Data generates its getters, setters,
 * equals, hashCode and toString.
 */
package net.evnerix.platform.pm.dto;

import io.swagger.v3.oas.annotations.media.Schema;
import lombok.Data;

@Data
@Schema(title = "Issue 状态请求")
public class IssueStateRequest {

    @Schema(title = "状态", description = "O:Open，C:Closed", requiredMode = Schema.RequiredMode.REQUIRED)
    private String taskState;
}
