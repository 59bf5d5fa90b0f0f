/*
 * Runs timer APIs on a one-second Quartz job that is registered once the application is ready.
 * Each tick reads the timer APIs. It calls those whose nextRunTime is at or before now. For those
 * with no nextRunTime and a valid cron, it stores the next cron time instead. An atomic flag stops
 * ticks from overlapping.
 */
package net.evnerix.platform.dde.engine.impl;

import com.centit.support.algorithm.CollectionsOpt;
import com.centit.support.algorithm.DatetimeOpt;
import com.centit.support.quartz.QuartzJobUtils;

import java.text.ParseException;
import java.util.Date;
import java.util.concurrent.atomic.AtomicBoolean;

import net.evnerix.platform.dde.dao.OptApiInfoDao;
import net.evnerix.platform.dde.engine.RunOptApi;
import net.evnerix.platform.dde.po.OptApiInfo;

import org.quartz.CronExpression;
import org.quartz.SchedulerException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.context.event.ApplicationReadyEvent;
import org.springframework.context.ApplicationListener;
import org.springframework.scheduling.quartz.SchedulerFactoryBean;
import org.springframework.stereotype.Component;

/**
 * 定时任务类（T）接口的启动：每秒查看一次，运行 nextRunTime 已到的接口（运行后按 taskCron 排下一次）；
 * 还没有 nextRunTime 的接口先按 taskCron 排上
 */
@Component("timerApiStarter")
public class TimerApiStarter implements ApplicationListener<ApplicationReadyEvent> {

    private static final Logger logger = LoggerFactory.getLogger(TimerApiStarter.class);

    /**
     * Set while runDueApis is working, so a tick that fires before the previous one ends does
     * nothing.
     */
    private final AtomicBoolean running = new AtomicBoolean(false);

    @Autowired
    private SchedulerFactoryBean schedulerFactoryBean;

    @Autowired
    private OptApiInfoDao optApiInfoDao;

    @Autowired
    private RunOptApi runOptApi;

    @Override
    public void onApplicationEvent(ApplicationReadyEvent event) {
        try {
            // The cron fires every second and the job calls runDueApis on this bean by name.
            // Replacing any existing job of the same name keeps a single job across restarts.
            QuartzJobUtils.createOrReplaceCronJob(schedulerFactoryBean.getScheduler(), "timerApiJob", "default", "bean",
                "* * * * * ?", CollectionsOpt.createHashMap("bean", this, "beanName", "timerApiStarter",
                    "methodName", "runDueApis"));
        } catch (SchedulerException e) {
            // Only logged: without the job no timer API ever runs.
            logger.error("create timerApiJob error: {}", e.getMessage(), e);
        }
    }

    /** 上一轮还在运行时这一轮跳过 */
    public void runDueApis() {
        // Only the thread that flips false to true goes on; the others return at once.
        if (!running.compareAndSet(false, true)) {
            return;
        }
        try {
            Date now = DatetimeOpt.currentUtilDate();
            for (OptApiInfo api : optApiInfoDao.listTimerApis()) {
                // An API is due when nextRunTime is not after now, so a time equal to now already
                // counts.
                if (api.getNextRunTime() != null && !api.getNextRunTime().after(now)) {
                    runOptApi.callApiFromAgent(api.getOptApiId());
                } else if (api.getNextRunTime() == null && api.getTaskCron() != null
                    && CronExpression.isValidExpression(api.getTaskCron())) {
                    api.setNextRunTime(new CronExpression(api.getTaskCron()).getNextValidTimeAfter(now));
                    // Only the nextRunTime column is written.
                    optApiInfoDao.updateObject(new String[]{"nextRunTime"}, api);
                }
            }
        } catch (ParseException e) {
            // A cron parse error ends this tick's loop, so the remaining APIs wait for the next
            // tick.
            logger.error("timer api cron error: {}", e.getMessage(), e);
        } finally {
            // Cleared in finally so that any exception still lets later ticks run.
            running.set(false);
        }
    }
}
