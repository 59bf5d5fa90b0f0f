/*
 * Stand-in for com.centit.support.quartz.JavaBeanJob (outside library, not served by any
 * registry): a Quartz job that calls a no-argument method of a bean held in the job data
 * ("bean", "methodName").
 */
package com.centit.support.quartz;

import java.lang.reflect.Method;

import org.quartz.Job;
import org.quartz.JobDataMap;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

public class JavaBeanJob implements Job {

    @Override
    public void execute(JobExecutionContext context) throws JobExecutionException {
        JobDataMap data = context.getMergedJobDataMap();
        Object bean = data.get("bean");
        try {
            Method method = bean.getClass().getMethod(data.getString("methodName"));
            method.invoke(bean);
        } catch (ReflectiveOperationException e) {
            throw new JobExecutionException(e);
        }
    }
}
