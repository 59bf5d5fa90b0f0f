/*
 * Stand-in for com.centit.support.quartz.QuartzJobUtils (outside library, not served by any
 * registry): registers job types by name and schedules cron jobs with Quartz.
 */
package com.centit.support.quartz;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.quartz.CronScheduleBuilder;
import org.quartz.Job;
import org.quartz.JobBuilder;
import org.quartz.JobDataMap;
import org.quartz.JobDetail;
import org.quartz.JobKey;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.Trigger;
import org.quartz.TriggerBuilder;

public abstract class QuartzJobUtils {

    private static final Map<String, Class<? extends Job>> JOB_TYPES = new ConcurrentHashMap<>();

    public static void registerJobType(String jobType, Class<? extends Job> jobClass) {
        JOB_TYPES.put(jobType, jobClass);
    }

    /** Replaces a job of the same name and group, then schedules it by the cron expression. */
    public static void createOrReplaceCronJob(Scheduler scheduler, String jobName, String jobGroup, String jobType,
                                              String cronExpress, Map<String, Object> params) throws SchedulerException {
        JobKey jobKey = JobKey.jobKey(jobName, jobGroup);
        if (scheduler.checkExists(jobKey)) {
            scheduler.deleteJob(jobKey);
        }
        JobDetail job = JobBuilder.newJob(JOB_TYPES.get(jobType)).withIdentity(jobKey)
            .usingJobData(new JobDataMap(params)).build();
        Trigger trigger = TriggerBuilder.newTrigger().withIdentity(jobName, jobGroup)
            .withSchedule(CronScheduleBuilder.cronSchedule(cronExpress)).build();
        scheduler.scheduleJob(job, trigger);
    }
}
