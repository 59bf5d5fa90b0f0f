/*
 * Defines literal or templated data as this node's dataset. The jsonValue parameter is taken as
 * given. A string that begins with { or [ is parsed as JSON, and any other string is kept as text.
 * Objects, arrays and other values are used directly. The result then passes through
 * JSONTransformer with a transform over the business model, so references inside it resolve
 * against existing datasets before storage under the node id.
 */
package net.evnerix.platform.dde.engine.bizopt.logic;

import com.alibaba.fastjson2.JSON;
import com.centit.support.json.JSONTransformer;

import net.evnerix.platform.dde.engine.BizOperation;
import net.evnerix.platform.dde.model.BizModel;
import net.evnerix.platform.dde.model.DataOptContext;
import net.evnerix.platform.dde.model.OptNode;
import net.evnerix.platform.dde.utils.BizModelJSONTransform;
import net.evnerix.platform.dde.utils.BizOptUtil;
import net.evnerix.platform.dde.utils.OptNodeParamUtil;
import net.evnerix.platform.framework.common.ResponseData;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.MessageSource;
import org.springframework.stereotype.Service;

/**
 *定义JSON数据
 * //传入参数
 * "jsonValue":  string | object | array
 * //返回结果说明
 * 返回 jsonValue
 */

@Service("defineDataOperation")
public class DefineDataOperation implements BizOperation {

    /**
     * Supplies the localized text for the blank-parameter error.
     */
    @Autowired
    private MessageSource messageSource;
    @Override
    public ResponseData runOpt(BizModel bizModel, OptNode bizOptNode, DataOptContext dataOptContext)
            throws Exception {
        // parse param
        BizModelJSONTransform varTrans = new BizModelJSONTransform(bizModel);
        Object jsonValue = OptNodeParamUtil.getParam(bizOptNode, varTrans,"jsonValue");
        // A missing jsonValue yields a 701 error response and stores nothing.
        if (jsonValue == null) {
            return BizOptUtil.createResponseData(
                    0, 1, 701,
                    messageSource.getMessage("error.701.field_is_blank",
                            new String[]{"SetsName"}, dataOptContext.getLocale()));
        }
        // An empty string stores nothing but still reports success with size 1.
        if(jsonValue instanceof String jsonString) {
            if(StringUtils.isNotEmpty(jsonString)) {
                // E.g. "[1,2]" becomes a two-element array, while "abc" stays a plain string
                // before transformation.
                Object data = (jsonString.startsWith("{")|| jsonString.startsWith("[")) ?
                        JSON.parse(jsonString) : jsonString;
                data = JSONTransformer.transformer(data, varTrans);
                bizModel.putDataSet(bizOptNode.getId(), data);
            }
        } else {
            Object data = JSONTransformer.transformer(jsonValue, varTrans);
            bizModel.putDataSet(bizOptNode.getId(), data);
        }
        // The reported size is 1 whatever the shape or length of the stored data.
        return BizOptUtil.createResponseSuccessData(1);
    }
}
