/*
 * Published API entity mapped to F_OPT_API_INFO, inheriting every field from the draft.
 */
package net.evnerix.platform.dde.po;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.persistence.Entity;
import jakarta.persistence.Table;

import org.springframework.beans.BeanUtils;

/**
 * 已发布的接口定义：字段与接口草稿 OptApiDraft 相同，发布时从草稿复制到 F_OPT_API_INFO
 */
@Schema(title = "已发布的接口定义，接口草稿发布后的版本")
@Entity
@Table(name = "F_OPT_API_INFO")
public class OptApiInfo extends OptApiDraft {

    /**
     * 发布：复制接口草稿的定义（同名的属性）
     */
    public void copyFrom(OptApiDraft draft) {
        // Copies all same-named properties, nulls included, so the published copy mirrors the
        // draft.
        BeanUtils.copyProperties(draft, this);
    }
}
