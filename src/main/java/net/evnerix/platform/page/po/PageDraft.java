package net.evnerix.platform.page.po;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.persistence.Entity;
import jakarta.persistence.Table;

/**
 * 页面模型草稿（自定义表单），开发环境中编辑的页面；字段与发布后的 PageDefine 相同，发布时复制到 f_page_define
 */
@Entity
@Table(name = "f_page_draft")
@Schema(title = "页面模型草稿（自定义表单），开发环境中编辑的页面")
public class PageDraft extends PageDefine {
}
