package site.melvitro.core.publisher;

import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Component;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Sinks;

import site.melvitro.core.model.NewVersionVO;

/**
 * 版本更新事件Publisher
 * 
 * 使用Sinks.Many在内存中缓存事件流，支持多个订阅者
 */
@Slf4j
@Component
public class VersionUpdatePublisher {

    /**
     * 使用多播Sinks维护版本更新事件流
     * 支持多个订阅者同时接收事件
     */
    private final Sinks.Many<NewVersionVO> sink;

    public VersionUpdatePublisher() {
        // 创建多播Sinks，支持背压处理，缓冲区大小为16
        this.sink = Sinks.many().multicast().onBackpressureBuffer(16, false);
    }

    /**
     * 发布版本更新事件
     * 将最新版本信息发布到事件流
     *
     * @param newVersionVO 新版本信息
     */
    public void publish(NewVersionVO newVersionVO) {
        if (newVersionVO == null) {
            return;
        }

        Sinks.EmitResult result = sink.tryEmitNext(newVersionVO);
        if (result.isFailure()) {
            log.warn("发布版本更新事件失败: {}", result);
        } else {
            log.debug("已发布版本更新事件");
        }
    }

    /**
     * 获取版本更新事件流
     *
     * @return 版本更新事件流
     */
    public Flux<NewVersionVO> getUpdateStream() {
        return sink.asFlux();
    }
}
