/*
 * Extracts structured rows from an HTML page that comes from an uploaded file or a string
 * parameter. The text is parsed with jsoup, and the item elements are chosen by itemSelector, or
 * the whole document is used as one item. Each field rule is applied to every item to build a map,
 * and the list of maps is stored under the node id. When a next-page selector matches, the link is
 * also stored under a second key. If no field rules are given, the raw HTML string is stored
 * instead and no row extraction happens.
 */
package net.evnerix.platform.dde.engine.bizopt.logic;

import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;
import com.centit.support.algorithm.StringBaseOpt;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.evnerix.platform.dde.engine.BizOperation;
import net.evnerix.platform.dde.model.BizModel;
import net.evnerix.platform.dde.model.DataOptContext;
import net.evnerix.platform.dde.model.FileDataSet;
import net.evnerix.platform.dde.model.OptNode;
import net.evnerix.platform.dde.utils.BizModelJSONTransform;
import net.evnerix.platform.dde.utils.BizOptUtil;
import net.evnerix.platform.dde.utils.OptNodeParamUtil;
import net.evnerix.platform.file.service.FileManager;
import net.evnerix.platform.framework.common.ResponseData;

import org.apache.commons.lang3.StringUtils;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.MessageSource;
import org.springframework.stereotype.Service;

@Service("htmlParseOperation")
public class HtmlParseOperation implements BizOperation {

    @Autowired
    private FileManager fileManager;

    @Autowired
    private MessageSource messageSource;

    /**
     * HTML 网页解析器
     * 
     * 支持 itemSelector + fields 列表解析，兼容无 fields 时返回原始 HTML
     *
     * 使用场景
     *   需要从 HTML 文档或者字符串中提取结构化数据，传入 HTML 并用 CSS 选择器提取指定字段
     *
     * @param bizOptNode      节点信息
     *                        params：节点参数
     *                        htmlType: 传入类型（file/string，默认string）
     *                        htmlFile: 传入的HTML文件（当传入类型为file时）
     *                        htmlString: 传入的HTML字符串（当传入类型为string时）
     *                        itemSelector: 按此选择器分组（list 模式）
     *                        fields[]: 字段提取规则
     *                        nextPageSelector: 下一页链接选择器
     *                        nextPageAttr: 下一页链接属性（默认href）
     * @param bizModel        业务模型数据
     * @param dataOptContext  请求上下文
     * @return 业务数据结果
     */
    @Override
    public ResponseData runOpt(BizModel bizModel, OptNode bizOptNode, DataOptContext dataOptContext) throws Exception {
        BizModelJSONTransform varTrans = new BizModelJSONTransform(bizModel);

        // Any value other than exactly "file" reads the HTML from the "htmlString" parameter.
        String htmlType = OptNodeParamUtil.getStringParam(bizOptNode, varTrans, "htmlType", "string");
        String html;

        if ("file".equals(htmlType)) {
            // The file is resolved within the application of the API call that is currently
            // running.
            FileDataSet fileDataSet = OptNodeParamUtil.getFileParam(
                    bizOptNode, varTrans, fileManager, dataOptContext.getOptApiInfo().getApplicationId(), "htmlFile");
            // A missing file is reported as a failed response with code 604 and a localized
            // message rather than thrown.
            if (fileDataSet == null || fileDataSet.getFileInputStream() == null) {
                return BizOptUtil.createResponseData(0, 1, 604,
                        messageSource.getMessage("dde.604.data_source_not_found", null,
                                "HTML文件不存在", dataOptContext.getLocale()));
            }
            // The stream is closed by try-with-resources, and the bytes are always decoded as
            // UTF-8, whatever charset the page declares.
            try (InputStream is = fileDataSet.getFileInputStream()) {
                html = new String(is.readAllBytes(), StandardCharsets.UTF_8);
            }
        } else {
            html = StringBaseOpt.castObjectToString(OptNodeParamUtil.getParam(bizOptNode, varTrans, "htmlString"));
        }

        // A missing htmlString also lands here, because it casts to a blank string.
        if (StringUtils.isBlank(html)) {
            return BizOptUtil.createResponseData(0, 1, 604,
                    messageSource.getMessage("dde.604.no_data", null,
                            "HTML内容为空", dataOptContext.getLocale()));
        }

        // No base URI is given, so absUrl can only resolve links that are already absolute; that
        // is why the next-page step falls back to the raw attribute.
        Document doc = Jsoup.parse(html);

        String itemSelector = OptNodeParamUtil.getStringParam(bizOptNode, varTrans, "itemSelector", "");
        List<Element> items = new ArrayList<>();
        // A selector that matches nothing gives an empty result list and a count of 0. Without a
        // selector, the document yields exactly one row.
        if (StringUtils.isNotBlank(itemSelector)) {
            Elements elements = doc.select(itemSelector);
            items.addAll(elements);
        } else {
            items.add(doc);
        }

        JSONArray fieldRules = OptNodeParamUtil.getArrayParam(bizOptNode, varTrans, "fields");
        // This branch returns before the next-page step, so no "__nextPage" entry is written. The
        // count is 1 because one HTML string was stored.
        if (fieldRules == null || fieldRules.isEmpty()) {
            bizModel.putDataSet(bizOptNode.getId(), html);
            return BizOptUtil.createResponseSuccessData(1);
        }

        List<Map<String, Object>> result = new ArrayList<>();
        for (Element item : items) {
            Map<String, Object> row = new HashMap<>();
            for (Object rule : fieldRules) {
                // Rules that are not JSON objects or that have a blank key are skipped; if two
                // rules share a key, the later one wins.
                if (!(rule instanceof JSONObject field)) {
                    continue;
                }
                String key = field.getString("key");
                if (StringUtils.isNotBlank(key)) {
                    row.put(key, extractField(item, field));
                }
            }
            // A row is added even when no rule produced a key, so the row count always equals the
            // item count.
            result.add(row);
        }

        // 提取下一页链接
        String nextPageSelector = OptNodeParamUtil.getStringParam(bizOptNode, varTrans, "nextPageSelector", "");
        if (StringUtils.isNotBlank(nextPageSelector)) {
            // Only the first match is used, and it is searched across the whole document, not
            // within each item.
            Element nextEl = doc.selectFirst(nextPageSelector);
            if (nextEl != null) {
                String nextPageAttr = OptNodeParamUtil.getStringParam(bizOptNode, varTrans, "nextPageAttr", "href");
                String nextUrl = nextEl.absUrl(nextPageAttr);
                if (StringUtils.isBlank(nextUrl)) {
                    nextUrl = nextEl.attr(nextPageAttr);
                }
                if (StringUtils.isNotBlank(nextUrl)) {
                    // For a node with id "n1", the link is stored as data set "n1__nextPage".
                    bizModel.putDataSet(bizOptNode.getId() + "__nextPage", nextUrl);
                }
            }
        }

        bizModel.putDataSet(bizOptNode.getId(), result);
        return BizOptUtil.createResponseSuccessData(result.size());
    }

    /**
     * Resolves one field rule within an item; the selector is relative to that item, and only its
     * first match is read. A blank selector or no match yields an empty string, so every valid key
     * still appears in the row. A missing or unknown type reads the element text, and "attr" reads
     * the attribute named by the rule's "attr" entry.
     */
    private String extractField(Element ctx, JSONObject field) {
        String selector = field.getString("selector");
        if (StringUtils.isBlank(selector)) {
            return "";
        }
        Element el = ctx.selectFirst(selector);
        if (el == null) {
            return "";
        }
        String type = field.getString("type");
        if (type == null) {
            type = "text";
        }
        return switch (type) {
            case "html" -> el.html();
            case "outerHtml" -> el.outerHtml();
            case "attr" -> el.attr(field.getString("attr"));
            case "text" -> el.text();
            default -> el.text();
        };
    }
}
