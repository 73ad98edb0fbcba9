/*
 * Drives one cron-scheduled job per reconcile request. A subclass supplies the tracker name and
 * the job, and reconcile loads the SchedulerEventTracker through SchedulerEventTrackerService. It
 * stops with no requeue when the tracker is missing, deleted or disabled, or when its cron is
 * unusable. Otherwise it compares the next fire time after now with the next fire time after the
 * last scheduled time: if they match it only requeues until then, and if they differ it runs the
 * job, moves the stored last and next timestamps past now, and saves the tracker. Every failure,
 * including a failing job, ends in a no-retry result, so a failed run leaves the stored timestamps
 * unchanged.
 */
package site.melvitro.core.schedule;

import cn.hutool.core.util.StrUtil;

import java.time.Clock;
import java.time.DateTimeException;
import java.time.Duration;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.Objects;

import lombok.extern.slf4j.Slf4j;

import org.springframework.scheduling.support.CronExpression;

import run.halo.app.extension.ExtensionUtil;
import run.halo.app.extension.controller.Controller;
import run.halo.app.extension.controller.ControllerBuilder;
import run.halo.app.extension.controller.Reconciler;

/**
 * 抽象定时任务协调器基类，提供基于 Cron 表达式的定时任务调度功能
 *
 * <p>该类负责检查定时任务是否需要执行，根据配置的 Cron 表达式计算下次执行时间，
 * 并在适当的时机执行任务逻辑。</p>
 *
 * <h3>核心功能：</h3>
 * <ul>
 *   <li>基于 Cron 表达式的精确调度</li>
 *   <li>时区处理支持</li>
 *   <li>执行状态跟踪</li>
 *   <li>异常处理</li>
 * </ul>
 *
 * @see SchedulerEventTracker
 * @see Reconciler
 */
@Slf4j
public abstract class SchedulerEventTrackerReconciler implements Reconciler<Reconciler.Request> {

    private final SchedulerEventTrackerService schedulerEventTrackerService;
    /**
     * Only the instant is read from this clock; every zone conversion uses TIME_ZONE, so the
     * clock's own zone never affects scheduling.
     */
    private final Clock clock;

    /**
     * 默认时区
     */
    public static final String TIME_ZONE = "Asia/Shanghai";

    /**
     * 构造函数，初始化调度器服务
     *
     * @param schedulerEventTrackerService 调度器事件跟踪服务
     */
    public SchedulerEventTrackerReconciler(SchedulerEventTrackerService schedulerEventTrackerService) {
        this.schedulerEventTrackerService = schedulerEventTrackerService;
        this.clock = Clock.systemDefaultZone();
    }

    /**
     * 构造函数，使用指定的时钟
     *
     * @param schedulerEventTrackerService 调度器事件跟踪服务
     * @param clock 时钟
     */
    public SchedulerEventTrackerReconciler(SchedulerEventTrackerService schedulerEventTrackerService, Clock clock) {
        this.schedulerEventTrackerService = schedulerEventTrackerService;
        this.clock = clock;
    }

    /**
     * 根据调度ID协调定时任务执行
     *
     * <p>根据提供的调度ID协调定时任务的执行过程，包括状态检查、Cron表达式验证、
     * 时区处理和任务调度逻辑。该方法是调度器的核心协调枢纽，确保任务按时准确执行。</p>
     *
     * <h3>协调流程：</h3>
     * <ol>
     *   <li>验证调度ID不为空</li>
     *   <li>通过调度ID获取调度器事件跟踪器状态</li>
     *   <li>检查任务是否已删除或禁用，如果是则跳过执行</li>
     *   <li>获取并验证事件跟踪器的 Cron 表达式</li>
     *   <li>获取配置的时区</li>
     *   <li>计算下次执行时间并调度任务执行</li>
     * </ol>
     *
     * @param scheduleId  调度ID
     * @param runnable 执行任务
     * @return 协调结果，包含重试策略
     */
    protected Reconciler.Result reconcile(String scheduleId, Runnable runnable) {
        // Every path returns a Result; exceptions from any step are caught below, so nothing is
        // thrown from this method to the controller.
        try {
            // 1. 参数验证
            validateParameters(scheduleId, runnable);

            // 2. 根据调度ID获取调度器事件跟踪器状态
            SchedulerEventTracker eventTracker = schedulerEventTrackerService.getByName(scheduleId);

            // 3. 如果事件跟踪器不存在，直接返回
            if (eventTracker == null) {
                log.debug("\u672a\u627e\u5230\u5b9a\u65f6\u4efb\u52a1\u4e8b\u4ef6\u8ffd\u8e2a\u5668: {}", scheduleId);
                // A missing tracker and a failed fetch look the same here, because getByName
                // returns null for both; neither is requeued.
                return Result.doNotRetry();
            }

            // 4. 检查任务是否已删除或已经禁用
            if (!shouldExecuteTask(eventTracker)) {
                return Result.doNotRetry();
            }

            // 5. 获取并验证 Cron 表达式
            CronExpression cronExp = validateAndParseCronExpression(eventTracker.resolvedCronExpression());
            if (cronExp == null) {
                // A blank, invalid or unparsable expression ends this reconcile with no requeue.
                return Result.doNotRetry();
            }

            // 6. 获取并验证时区
            ZoneId zoneId = getTimeZone();
            if (zoneId == null) {
                return Result.doNotRetry();
            }

            // 7. 执行调度逻辑
            return executeSchedulingLogic(eventTracker, runnable, cronExp, zoneId);

        } catch (SchedulerEventTrackerService.SchedulerException e) {
            // Reached for blank input from validateParameters, for a failing job rethrown by
            // executeTaskSafely, and for save failures from addOrUpdate; when the job fails, the
            // timestamps have not been updated.
            log.error("\u5b9a\u65f6\u4efb\u52a1\u534f\u8c03\u5931\u8d25: scheduleId={}, error={}", scheduleId, e.getMessage(), e);
            return Result.doNotRetry();
        } catch (Exception e) {
            log.error("\u5b9a\u65f6\u4efb\u52a1\u534f\u8c03\u65f6\u53d1\u751f\u672a\u77e5\u9519\u8bef: scheduleId={}, error={}", scheduleId, e.getMessage(), e);
            return Result.doNotRetry();
        }
    }

    /**
     * 验证输入参数
     */
    private void validateParameters(String scheduleId, Runnable runnable) {
        if (StrUtil.isBlank(scheduleId)) {
            throw new SchedulerEventTrackerService.SchedulerException("\u8c03\u5ea6ID\u4e0d\u80fd\u4e3a\u7a7a");
        }
        if (runnable == null) {
            throw new SchedulerEventTrackerService.SchedulerException("\u6267\u884c\u4efb\u52a1\u4e0d\u80fd\u4e3a\u7a7a");
        }
    }

    /**
     * 检查任务是否应该执行
     */
    private boolean shouldExecuteTask(SchedulerEventTracker eventTracker) {
        // 检查任务是否已删除
        if (ExtensionUtil.isDeleted(eventTracker)) {
            log.debug("\u5b9a\u65f6\u4efb\u52a1\u5df2\u5220\u9664: {}", eventTracker.getName());
            return false;
        }

        // 检查运行状态是否已禁用
        if (Boolean.FALSE.equals(eventTracker.getRunEnabled())) {
            log.debug("\u5b9a\u65f6\u4efb\u52a1\u5df2\u7981\u7528: {}", eventTracker.getName());
            return false;
        }

        // Reached when the tracker is not deleted and runEnabled is TRUE or null; a null value
        // counts as enabled, because only an explicit FALSE stops the job.
        return true;
    }

    /**
     * 验证并解析 Cron 表达式
     */
    private CronExpression validateAndParseCronExpression(String cronExpression) {
        if (StrUtil.isBlank(cronExpression)) {
            log.error("Cron\u8868\u8fbe\u5f0f\u4e3a\u7a7a");
            return null;
        }

        // Spring's CronExpression expects six fields, starting with seconds, so a five-field
        // Unix-style cron is rejected here.
        if (!CronExpression.isValidExpression(cronExpression)) {
            log.error("Cron\u8868\u8fbe\u5f0f\u65e0\u6548: {}", cronExpression);
            return null;
        }

        try {
            return CronExpression.parse(cronExpression);
        } catch (Exception e) {
            log.error("\u89e3\u6790Cron\u8868\u8fbe\u5f0f\u5931\u8d25: {}", cronExpression, e);
            return null;
        }
    }

    /**
     * 获取并验证时区
     */
    private ZoneId getTimeZone() {
        try {
            // This is always the fixed TIME_ZONE constant, so the tracker's own timezone field
            // plays no part in these calculations.
            return ZoneId.of(TIME_ZONE);
        } catch (DateTimeException e) {
            log.error("\u65e0\u6548\u7684\u65f6\u533aID: {}", TIME_ZONE, e);
            return null;
        }
    }

    /**
     * 执行调度逻辑
     */
    private Result executeSchedulingLogic(SchedulerEventTracker eventTracker, Runnable runnable, CronExpression cronExp, ZoneId zoneId) {
        Instant now = Instant.now(clock);
        Instant lastScheduledTimestamp = getLastScheduledTimestamp(eventTracker);

        // 计算下次执行时间
        ZonedDateTime nextFromNow = cronExp.next(now.atZone(zoneId));
        // Example with an hourly cron. With last = 12:00 and now = 12:30, both give 13:00, so the
        // job waits 30 minutes. With last = 11:00 and now = 12:30, last gives 12:00 but now gives
        // 13:00, so a fire time has passed and the job runs.
        ZonedDateTime nextFromLast = cronExp.next(lastScheduledTimestamp.atZone(zoneId));

        // 如果两次结果相同，说明还未到执行时间
        if (nextFromNow != null && nextFromLast != null && Objects.equals(nextFromNow, nextFromLast)) {
            log.debug("\u5b9a\u65f6\u4efb\u52a1\u7b49\u5f85\u4e0b\u6b21\u6267\u884c: {}, \u4e0b\u6b21\u6267\u884c\u65f6\u95f4: {}", eventTracker.getName(), nextFromNow);
            return new Result(true, Duration.between(now, nextFromNow));
        }

        // 执行任务
        executeTaskSafely(runnable, eventTracker.getName());

        // 更新调度时间
        updateSchedulingTimes(eventTracker, now, zoneId, cronExp, lastScheduledTimestamp);

        // The delay is measured from the now captured before the job ran, so a long job shortens
        // the real wait; both branches ask for a requeue.
        return new Result(true, Duration.between(now, nextFromNow));
    }

    /**
     * 获取最后调度时间戳
     */
    private Instant getLastScheduledTimestamp(SchedulerEventTracker eventTracker) {
        // A tracker that has never run falls back to its creation time, so the first fire time
        // after creation counts as due.
        return Objects.requireNonNullElseGet(eventTracker.getLastScheduledTimestamp(),
            () -> eventTracker.getMetadata().getCreationTimestamp());
    }

    /**
     * 安全执行任务
     */
    private void executeTaskSafely(Runnable runnable, String taskName) {
        try {
            log.debug("\u5f00\u59cb\u6267\u884c\u5b9a\u65f6\u4efb\u52a1: {}", taskName);
            runnable.run();
            log.debug("\u5b9a\u65f6\u4efb\u52a1\u6267\u884c\u5b8c\u6210: {}", taskName);
        } catch (Exception e) {
            log.error("\u5b9a\u65f6\u4efb\u52a1\u6267\u884c\u5931\u8d25: {}, error={}", taskName, e.getMessage(), e);
            // Rethrowing makes reconcile return doNotRetry before updateSchedulingTimes can run.
            throw new SchedulerEventTrackerService.SchedulerException("\u4efb\u52a1\u6267\u884c\u5931\u8d25", e);
        }
    }

    /**
     * 更新调度时间
     */
    private void updateSchedulingTimes(SchedulerEventTracker eventTracker, Instant now, ZoneId zoneId, CronExpression cronExp, Instant lastScheduledTimestamp) {
        // 追上当前时间并计算下次执行时间
        ZonedDateTime zonedNow = now.atZone(zoneId);
        ZonedDateTime scheduleTimestamp = now.atZone(zoneId);
        ZonedDateTime next = lastScheduledTimestamp.atZone(zoneId);

        // Example with an hourly cron, last 10:00 and now 12:30: next steps 10:00, 11:00, 12:00,
        // 13:00. It stores 12:00 as the last time and 13:00 as the next, so missed runs are
        // skipped, not replayed.
        while (next != null && next.isBefore(zonedNow)) {
            scheduleTimestamp = next;
            next = cronExp.next(next);
        }

        eventTracker.setLastScheduledTimestamp(scheduleTimestamp.toInstant());
        // cronExp.next returns null when the expression has no further match; in that case the
        // previously stored next time is kept.
        if (next != null) {
            eventTracker.setNextSchedulingTimestamp(next.toInstant());
        }

        // addOrUpdate merges into the stored copy and overwrites timestamps only with non-null
        // values; its failures propagate to reconcile's catch.
        schedulerEventTrackerService.addOrUpdate(eventTracker);
        log.debug("\u5b9a\u65f6\u4efb\u52a1\u8c03\u5ea6\u65f6\u95f4\u5df2\u66f4\u65b0: {}", eventTracker.getName());
    }

    /**
     * 设置控制器构建器
     *
     * @param builder 控制器构建器
     * @return 配置好的控制器
     */
    public Controller setupWith(ControllerBuilder builder) {
        // Subclasses must still implement reconcile(Request), which this abstract class leaves
        // open, and can delegate to reconcile(String, Runnable).
        return builder
            .extension(new SchedulerEventTracker())
            .build();
    }
}
