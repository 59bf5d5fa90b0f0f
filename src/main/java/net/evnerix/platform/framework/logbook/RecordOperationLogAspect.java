/*
 * Builds an OperationLog from the RecordOperationLog annotation after the intercepted method
 * returns, and hands it to OperationLogCenter.log. Placeholders in content and the topUnit
 * expression are evaluated against a map from parameter names to argument values. When a servlet
 * request is bound to the thread, the session user and the client address are added as well.
 */
package net.evnerix.platform.framework.logbook;

import com.centit.support.algorithm.CollectionsOpt;
import com.centit.support.algorithm.ReflectionOpt;
import com.centit.support.algorithm.StringBaseOpt;

import jakarta.servlet.http.HttpServletRequest;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.evnerix.platform.framework.common.WebOptUtils;
import net.evnerix.platform.framework.session.SessionDataUtils;

import org.aspectj.lang.JoinPoint;
import org.aspectj.lang.annotation.AfterReturning;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.reflect.MethodSignature;
import org.springframework.stereotype.Component;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

/**
 * 为标注了 RecordOperationLog 的方法在成功返回后记录操作日志。
 * content 中的 {参数表达式} 用调用参数替换（如 {workGroup.userCode}）；
 * topUnit 是参数表达式，取不到值时按字面值（如 system）记录
 */
@Aspect
@Component
public class RecordOperationLogAspect {

    private static final Pattern PLACEHOLDER = Pattern.compile("\\{([^}]+)}");

    /**
     * Runs only after a normal return, so a method that throws records nothing.
     */
    @AfterReturning("@annotation(recordLog)")
    public void writeOperationLog(JoinPoint joinPoint, RecordOperationLog recordLog) {
        Map<String, Object> args = CollectionsOpt.createHashMap(
            ((MethodSignature) joinPoint.getSignature()).getParameterNames(), joinPoint.getArgs());
        Matcher matcher = PLACEHOLDER.matcher(recordLog.content());
        StringBuilder content = new StringBuilder();
        while (matcher.find()) {
            // Each {expr} is replaced by its value, or by "" when the value is null;
            // quoteReplacement keeps $ and \ in values literal. Example: content "remove
            // {workGroup.userCode}" with workGroup.userCode "u1" yields "remove u1".
            matcher.appendReplacement(content, Matcher.quoteReplacement(StringBaseOpt.castObjectToString(
                ReflectionOpt.attainExpressionValue(args, matcher.group(1).trim()), "")));
        }
        matcher.appendTail(content);
        String topUnit = StringBaseOpt.castObjectToString(ReflectionOpt.attainExpressionValue(args, recordLog.topUnit()),
            recordLog.topUnit());

        OperationLog optLog = OperationLog.create().module(recordLog.module()).method(recordLog.method())
            .content(content.toString()).topUnit(topUnit).level(recordLog.level()).tag(recordLog.tag());
        // Outside a web request, for example on a background thread, user and loginIp stay null.
        if (RequestContextHolder.getRequestAttributes() instanceof ServletRequestAttributes attributes) {
            HttpServletRequest request = attributes.getRequest();
            optLog.user(SessionDataUtils.getSessionUserCode(request)).loginIp(WebOptUtils.getRequestAddr(request));
        }
        OperationLogCenter.log(optLog);
    }
}
