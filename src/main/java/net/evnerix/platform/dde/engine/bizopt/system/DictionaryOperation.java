/*
 * Flow operation that loads the dictionary entries of one catalog and stores them in the business
 * model under the node's id, either as a flat JSON array or as a tree. The catalog and asTree
 * values are node parameters resolved against the model. A blank catalog returns error 701, and an
 * absent or empty catalog returns 604; both return before the model is changed. On success the
 * response carries the number of entries.
 */
package net.evnerix.platform.dde.engine.bizopt.system;

import com.alibaba.fastjson2.JSON;
import com.centit.support.algorithm.CollectionsOpt;
import com.centit.support.common.TreeNode;

import java.util.List;

import net.evnerix.platform.dde.engine.BizOperation;
import net.evnerix.platform.dde.model.BizModel;
import net.evnerix.platform.dde.model.DataOptContext;
import net.evnerix.platform.dde.model.OptNode;
import net.evnerix.platform.dde.utils.BizModelJSONTransform;
import net.evnerix.platform.dde.utils.BizOptUtil;
import net.evnerix.platform.dde.utils.OptNodeParamUtil;
import net.evnerix.platform.framework.common.ResponseData;
import net.evnerix.platform.framework.dictionary.CodeRepositoryUtil;
import net.evnerix.platform.resource.po.DataDictionary;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Strings;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.MessageSource;
import org.springframework.stereotype.Service;

/**
 * 字典查询操作
 * 从CodeRepositoryUtil获取指定类别的字典数据
 */
@Service("dictionaryOperation")
public class DictionaryOperation implements BizOperation {
    private static final Logger logger = LoggerFactory.getLogger(DictionaryOperation.class);

    @Autowired
    private MessageSource messageSource;

    @Override
    public ResponseData runOpt(BizModel bizModel, OptNode bizOptNode, DataOptContext dataOptContext) throws Exception {
        BizModelJSONTransform modelTransform = new BizModelJSONTransform(bizModel);
        // With no value the parameter defaults to null, which the blank check below rejects.
        String catalog = OptNodeParamUtil.getStringParam(bizOptNode, modelTransform, "catalog", null);
        if (StringUtils.isBlank(catalog)) {
            return ResponseData.makeErrorMessage(701,
                    messageSource.getMessage("error.701.field_is_blank",
                        new Object[]{"catalog"}, dataOptContext.getLocale()));
        }
        // The flag defaults to false, so flat output is used unless asTree is set.
        boolean asTree = OptNodeParamUtil.getBooleanParam(bizOptNode, modelTransform, "asTree", false);

        List<DataDictionary> dicts = CodeRepositoryUtil.getDictionary(catalog);
        if (dicts == null || dicts.isEmpty()) {
            logger.warn("Dictionary not found for catalog: {}", catalog);
            return ResponseData.makeErrorMessage(604,
                    messageSource.getMessage("error.604.dictionary_not_found",
                        new Object[]{catalog}, dataOptContext.getLocale()));
        }

        if (asTree) {
            // An entry becomes a child of another entry when its parentCode equals that entry's
            // dataCode, compared case-sensitively; for example, A with code 01 and B with parent
            // 01 give one root A with child B.
            List<TreeNode<DataDictionary>> tree = CollectionsOpt.storedAsTree(dicts,
                    (parent, child) -> Strings.CS.equals(parent.getDataCode(), child.getParentCode()));
            // Each node's sub-entries are written under the key children.
            bizModel.putDataSet(bizOptNode.getId(), CollectionsOpt.treeToJSONArray(tree, "children"));
        } else {
            bizModel.putDataSet(bizOptNode.getId(), JSON.toJSON(dicts));
        }
        // The count is always the flat entry count, even for tree output; for example, 5 entries
        // forming 2 roots still report 5.
        return BizOptUtil.createResponseSuccessData(dicts.size());
    }
}
