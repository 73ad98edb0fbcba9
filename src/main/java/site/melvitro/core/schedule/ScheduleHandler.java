/*
 * Contract for task bodies. reactive passes a handler through unchanged, while blocking wraps a
 * void callback in Mono.fromRunnable, so the callback runs only when subscribed and any exception
 * it throws becomes an error signal.
 */
package site.melvitro.core.schedule;

import reactor.core.publisher.Mono;

/**
 * 定时任务处理器。
 */
@FunctionalInterface
public interface ScheduleHandler {

    Mono<Void> handle(ScheduleExecutionContext context);

    static ScheduleHandler reactive(ScheduleHandler handler) {
        return handler;
    }

    static ScheduleHandler blocking(BlockingScheduleHandler handler) {
        return context -> Mono.fromRunnable(() -> handler.handle(context));
    }

    /**
     * 阻塞任务适配处理器。
     */
    @FunctionalInterface
    interface BlockingScheduleHandler {
        void handle(ScheduleExecutionContext context);
    }
}
