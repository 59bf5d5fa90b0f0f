/*
 * Runs start-up wiring once the Spring context has refreshed. It installs global fastjson
 * settings, points the code and security caches at the cached data supplier, sets the temp
 * directory and login-lockout limits, registers message senders and the operation-log writer, then
 * schedules two Quartz jobs and starts the scheduler. onApplicationEvent runs the steps in a fixed
 * order, and each one works through static setters or registries on other classes. Scheduling
 * failures are logged rather than thrown, so start-up continues if a job cannot be created.
 */
package net.evnerix.platform.config;

import com.centit.support.algorithm.CollectionsOpt;
import com.centit.support.json.JSONOpt;
import com.centit.support.quartz.JavaBeanJob;
import com.centit.support.quartz.QuartzJobUtils;

import java.io.File;
import java.util.Random;

import net.evnerix.platform.file.utils.SystemTempFileUtils;
import net.evnerix.platform.framework.certification.SecurityMetadata;
import net.evnerix.platform.framework.dictionary.CodeRepositoryCache;
import net.evnerix.platform.framework.logbook.OperationLogCenter;
import net.evnerix.platform.framework.logbook.OperationLogWriter;
import net.evnerix.platform.framework.notification.MessageSender;
import net.evnerix.platform.framework.notification.NotificationCenter;
import net.evnerix.platform.framework.session.CheckFailLogs;
import net.evnerix.platform.system.service.CachedDataSupplier;
import net.evnerix.platform.system.service.ThirdAuthCleanupTask;
import net.evnerix.platform.workflow.service.FlowTimedTask;

import org.apache.commons.lang3.StringUtils;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.ApplicationListener;
import org.springframework.context.event.ContextRefreshedEvent;
import org.springframework.scheduling.quartz.SchedulerFactoryBean;
import org.springframework.stereotype.Component;

/**
 * 在 Spring 生命周期的最后阶段（ContextRefreshedEvent）统一初始化组件
 *
 * <p>所有启动期初始化逻辑集中于此：
 * <ul>
 *   <li>FastJSON / 缓存数据获取服务 / 临时文件目录初始化</li>
 *   <li>登录失败锁定参数初始化</li>
 *   <li>消息发送器注册</li>
 *   <li>定时任务注册</li>
 * </ul>
 */
@Component
public class ServiceBeanPostProcessor implements ApplicationListener<ContextRefreshedEvent> {
    private final Logger logger = LoggerFactory.getLogger(ServiceBeanPostProcessor.class);

    @Autowired
    private ApplicationProperties applicationProperties;

    // 框架服务
    @Autowired
    private CachedDataSupplier cachedDataSupplier;

    // 通知与日志
    @Autowired
    private NotificationCenter notificationCenter;

    /**
     * The qualifiers pick specific MessageSender beans; emailMessageSender is the bean defined in
     * SystemBeanConfig.
     */
    @Autowired
    @Qualifier("imMessageSender")
    private MessageSender imMessageSender;

    @Autowired
    @Qualifier("emailMessageSender")
    private MessageSender emailMessageSender;

    /**
     * Registered with OperationLogCenter as the operation-log writer.
     */
    @Autowired
    @Qualifier("optLogManager")
    private OperationLogWriter optLogManager;

    // 定时任务
    @Autowired
    @Qualifier("flowTimedTask")
    private FlowTimedTask flowTimedTask;

    @Autowired
    @Qualifier("thirdAuthCleanupTask")
    private ThirdAuthCleanupTask thirdAuthCleanupTask;

    @Autowired
    private SchedulerFactoryBean schedulerFactoryBean;

    /**
     * ContextRefreshedEvent is published after the singletons are created, so the injected beans
     * are ready when these steps run.
     */
    @Override
    public void onApplicationEvent(ContextRefreshedEvent event) {
        initFramework();
        initCheckFailLogs();
        registerMessageSenders();
        initTimedTasks();
    }

    /**
     * 框架工具初始化：FastJSON、数据获取服务、临时文件目录等
     */
    private void initFramework() {
        // fastjson 初始化
        JSONOpt.fastjsonGlobalConfig();
        // 设置基础代码缓存数据的实现
        CodeRepositoryCache.setCachedDataSupplier(cachedDataSupplier);
        SecurityMetadata.setCachedDataSupplier(cachedDataSupplier);

        // A blank temp dir falls back to app home plus temp; for example home /opt/app gives
        // /opt/app/temp/ on a system whose separator is '/'.
        String tempDir = applicationProperties.getApp().getTempDir();
        if (StringUtils.isBlank(tempDir)) {
            tempDir = applicationProperties.getApp().getHome()
                + File.separatorChar +"temp" + File.separatorChar;
        }
        // 设置临时文件路径
        SystemTempFileUtils.setTempFileDirectory(tempDir);
    }

    /**
     * 初始化CheckFailLogs锁定参数
     */
    private void initCheckFailLogs() {
        ApplicationProperties.SessionConfig session = applicationProperties.getSession();
        CheckFailLogs.setLockMinutes(session.getLockMinutes());
        CheckFailLogs.setMaxTryTimes(session.getMaxTryTimes());
        // Both values are set on CheckFailLogs in every case. A positive max-try-times is logged
        // as lockout enabled, and zero or less is logged as disabled.
        if (session.getMaxTryTimes() > 0) {
            logger.info("账号登录失败锁定已启用：最大尝试 {} 次，锁定 {} 分钟",
                session.getMaxTryTimes(), session.getLockMinutes());
        } else {
            logger.info("账号登录失败锁定未启用（max-try-times={}）", session.getMaxTryTimes());
        }
    }

    /**
     * 注册消息发送器和操作日志写入器
     */
    private void registerMessageSenders() {
        // Senders are registered under the keys IM and email.
        notificationCenter.registerMessageSender("IM", imMessageSender);
        notificationCenter.registerMessageSender("email", emailMessageSender);
        OperationLogCenter.registerOperationLogWriter(optLogManager);
    }

    /**
     * 初始化Quartz调度器和定时任务
     */
    private void initTimedTasks() {
        // The bean job type must be registered before the jobs below are created because both use
        // it. scheduler.start() comes last, so both jobs are in place before firing begins.
        Scheduler scheduler = schedulerFactoryBean.getScheduler();

        // 注册Java Bean job类型，使得支持以JavaBean方式运行的定时任务
        QuartzJobUtils.registerJobType("bean", JavaBeanJob.class);

        // 初始化流程定时任务
        initFlowTimedTask(scheduler);
        // 初始化第三方认证过期状态清理任务
        initThirdAuthCleanupTask(scheduler);

        // 启动Quartz调度器
        try {
            // A start failure is only logged; the jobs stay registered, but an unstarted Quartz
            // scheduler fires nothing.
            scheduler.start();
            logger.info("定时任务调度器启动完成");
        } catch (SchedulerException e) {
            logger.error("start scheduler error: {}", e.getMessage(), e);
        }
    }

    /**
     * 初始化处理工作流定时任务
     */
    private void initFlowTimedTask(Scheduler scheduler) {
        try {
            // 避免多个主机几乎在同一时刻调度同一个任务，为了使同一个系统的同一个任务在多个服务器上错开时间
            // 对这个任务的调度做了一个错位
            // 生成 秒，秒在固定的时间会错位
            Random random = new Random();
            // The second is 0-59 and the minute is 1-9. For example, 17 and 3 give "17 3/10 8-19 *
            // * ? *", which fires at 08:03:17, 08:13:17 and every ten minutes through 19:53:17
            // each day, so servers running this code are unlikely to fire together.
            int second = random.nextInt(60);
            // 生成 分，分在 10 分钟内做一个偏移
            int minute = random.nextInt(9) + 1;
            // 小时在 8~19 之间，秒和 分是固定的
            String cronExpression = second + " " + minute + "/10 8-19 * * ? *";

            // The fixed name flowTaskJob in group default means each start replaces the earlier
            // job and its random offset. The map passes the task bean, its name and the method
            // doFlowTimerJob to the bean job type.
            QuartzJobUtils.createOrReplaceCronJob(scheduler, "flowTaskJob", "default",
                "bean", cronExpression,
                CollectionsOpt.createHashMap("bean",flowTimedTask, "beanName","flowTimedTask",
                    "methodName","doFlowTimerJob"));
            logger.info("工作流定时任务注册完成 : {}", cronExpression);
        } catch (SchedulerException e) {
            logger.error("create flowTaskJob error: {}", e.getMessage(), e);
        }
    }

    /**
     * 初始化第三方认证过期状态清理定时任务
     * 每小时清理一次过期的状态
     */
    private void initThirdAuthCleanupTask(Scheduler scheduler) {
        try {
            // 避免多个主机几乎在同一时刻调度同一个任务，为了使同一个系统的同一个任务在多个服务器上错开时间
            // 对这个任务的调度做了一个错位
            // 生成 秒，秒在固定的时间会错位
            Random random = new Random();
            // For example, second 42 and minute 5 give "42 5 * * * ? *", which fires once an hour
            // at xx:05:42.
            int second = random.nextInt(60);
            // 生成 分，分在一小时内做一个偏移
            int minute = random.nextInt(60);
            // 每小时执行一次，秒和 分是固定的
            String cronExpression = second + " " + minute + " * * * ? *";

            // The same name-based replacement applies under thirdAuthCleanupJob, and the map names
            // cleanExpiredStates as the method.
            QuartzJobUtils.createOrReplaceCronJob(scheduler, "thirdAuthCleanupJob", "default",
                    "bean", cronExpression,
                    CollectionsOpt.createHashMap("bean", thirdAuthCleanupTask, "beanName", "thirdAuthCleanupTask",
                            "methodName", "cleanExpiredStates"));
            logger.info("第三方认证过期状态清理任务注册完成 : {}", cronExpression);
        } catch (SchedulerException e) {
            logger.error("create thirdAuthCleanupJob error: {}", e.getMessage(), e);
        }
    }
}
