/*
 * Runs a user script in a JavaScript or Python runtime, calls its runOpt function with the whole
 * business model, and stores any non-null return value under the node id.
 */
package net.evnerix.platform.dde.engine.bizopt.logic;

import com.centit.support.extend.AbstractRuntimeContext;
import com.centit.support.extend.JSRuntimeContext;
import com.centit.support.extend.PythonRuntimeContext;

import net.evnerix.platform.dde.engine.BizOperation;
import net.evnerix.platform.dde.model.BizModel;
import net.evnerix.platform.dde.model.DataOptContext;
import net.evnerix.platform.dde.model.OptNode;
import net.evnerix.platform.dde.utils.BizModelJSONTransform;
import net.evnerix.platform.dde.utils.BizOptUtil;
import net.evnerix.platform.dde.utils.OptNodeParamUtil;
import net.evnerix.platform.framework.common.ResponseData;

import org.apache.commons.lang3.StringUtils;

public class RunScriptOperation implements BizOperation {

    /**
     * 执行脚本，调用脚本中的 runOpt 函数
     *
     * 参数：
     *   scriptType: 脚本类型（python/js，默认js）
     *   scriptText: 脚本内容
     *
     * @param bizOptNode 节点信息
     * @param bizModel  业务模型数据
     * @return 业务数据结果
     */
    @Override
    public ResponseData runOpt(BizModel bizModel, OptNode bizOptNode, DataOptContext dataOptContext) throws Exception {
        //将 Model 数据转换为 JSON 结构数据
        BizModelJSONTransform varTrans = new BizModelJSONTransform(bizModel);
        String scriptType = OptNodeParamUtil.getStringParam(bizOptNode, varTrans, "scriptType", "js");
        String scriptText = OptNodeParamUtil.getStringParam(bizOptNode, varTrans, "scriptText", "");

        // A blank script returns success with a count of 0 before any runtime is created.
        if(StringUtils.isBlank(scriptText))
            return BizOptUtil.createResponseSuccessData(0);

        AbstractRuntimeContext runtime;
        // Only the exact value "python" selects Python; anything else, including "Python", runs as
        // JavaScript.
        if("python".equals(scriptType)){
            runtime = new PythonRuntimeContext();
        }else {
            runtime = new JSRuntimeContext();
        }
        if(StringUtils.isNotBlank(scriptText))
            runtime.compileScript(scriptText);

        // The entire model is the only argument, so the script can read every data set in it. A
        // null return stores nothing and reports a count of 0.
        Object object = runtime.callFunc("runOpt", new Object[]{bizModel});
        if(object != null) {
            bizModel.putDataSet(bizOptNode.getId(), object);
            return BizOptUtil.createResponseSuccessData(1);
        }

        return BizOptUtil.createResponseSuccessData(0);
    }
}
