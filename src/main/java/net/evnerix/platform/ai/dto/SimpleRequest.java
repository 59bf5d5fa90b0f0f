/*
 * Request body holding one free-text business description plus the inherited AI request options,
 * which Lombok's generated equality also compares.
 */
package net.evnerix.platform.ai.dto;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@EqualsAndHashCode(callSuper = true)
@Schema(description = "AI 设计请求：一段业务描述")
public class SimpleRequest extends AiRequestOptions {

    @Schema(description = "业务描述", example = "请假审批：员工申请，组长审批，超过三天总经理审批")
    private String description;
}
