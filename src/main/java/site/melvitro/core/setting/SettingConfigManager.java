/*
 * Reads and writes configuration kept as named ConfigMap extensions, using SettingUtils to convert
 * between a JSON object and the string map a ConfigMap holds. An upsert validates its input,
 * converts the JSON, then fetches and updates the stored ConfigMap, retrying on optimistic-lock
 * conflicts, and creates a new one only when none exists. Synchronous failures in either public
 * method are logged and returned as error Monos carrying ConfigException instead of being thrown.
 */
package site.melvitro.core.setting;

import cn.hutool.core.util.StrUtil;

import com.fasterxml.jackson.databind.node.ObjectNode;

import java.time.Duration;
import java.util.Map;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.dao.OptimisticLockingFailureException;
import org.springframework.stereotype.Component;

import reactor.core.publisher.Mono;
import reactor.util.retry.Retry;

import run.halo.app.extension.ConfigMap;
import run.halo.app.extension.Metadata;
import run.halo.app.extension.ReactiveExtensionClient;

import site.melvitro.core.util.SettingUtils;

/**
 * 系统配置管理器
 * 负责系统配置的插入/更新/查询操作
 */
@Slf4j
@Component
@RequiredArgsConstructor
public class SettingConfigManager {
    private final ReactiveExtensionClient client;

    /**
     * 插入或更新系统配置
     *
     * @param configMapName 配置映射名称
     * @param configJsonData 配置JSON数据
     * @return 操作结果的Mono对象
     */
    public Mono<Void> upsertConfig(String configMapName, ObjectNode configJsonData) {
        // The try block covers only the synchronous steps, validation and JSON conversion;
        // failures inside the returned Mono reach the caller through doOnError instead.
        try {
            validateUpsertParameters(configMapName, configJsonData);
            log.debug("开始插入或更新配置: {}", configMapName);
            // Conversion runs before anything subscribes, so a conversion failure lands in the
            // catch blocks below rather than in the Mono.
            Map<String, String> data = SettingUtils.settingConfigJsonToMap(configJsonData);
            return executeUpsertConfig(configMapName, data)
                    .doOnSuccess(unused -> log.info("配置插入或更新成功: {}", configMapName))
                    .doOnError(error -> log.error("配置插入或更新失败: {}, error={}", configMapName, error.getMessage(), error));
        } catch (ConfigException e) {
            log.error("配置插入或更新失败: {}", e.getMessage(), e);
            return Mono.error(e);
        } catch (Exception e) {
            log.error("配置插入或更新时发生未知错误: {}", e.getMessage(), e);
            // Any other exception, such as one raised during conversion, is wrapped so callers
            // only ever receive ConfigException from this method.
            return Mono.error(new ConfigException("配置操作失败", e));
        }
    }

    /**
     * Returns the stored ConfigMap converted to JSON; if the fetch completes empty, the result is
     * empty as well and nothing is created.
     */
    public Mono<ObjectNode> fetchConfig(String configMapName) {
        try {
            validateFetchParameters(configMapName);
            log.debug("开始获取配置: {}", configMapName);
            return client.fetch(ConfigMap.class, configMapName)
                    .map(SettingUtils::settingConfigToJson)
                    .doOnSuccess(config -> log.debug("配置获取成功: {}", configMapName))
                    .doOnError(error -> log.error("配置获取失败: {}, error={}", configMapName, error.getMessage(), error));
        } catch (ConfigException e) {
            log.error("配置获取失败: {}", e.getMessage(), e);
            return Mono.error(e);
        } catch (Exception e) {
            log.error("配置获取时发生未知错误: {}", e.getMessage(), e);
            return Mono.error(new ConfigException("配置获取失败", e));
        }
    }

    private void validateUpsertParameters(String configMapName, ObjectNode configJsonData) {
        // isBlank rejects null, empty and whitespace-only names, for example "  ".
        if (StrUtil.isBlank(configMapName)) {
            throw new ConfigException("配置映射名称不能为空");
        }
        if (configJsonData == null) {
            throw new ConfigException("配置JSON数据不能为空");
        }
    }

    private void validateFetchParameters(String configMapName) {
        if (StrUtil.isBlank(configMapName)) {
            throw new ConfigException("配置映射名称不能为空");
        }
    }

    private Mono<Void> executeUpsertConfig(String configMapName, Map<String, String> data) {
        // Mono.defer makes each retry fetch the ConfigMap again, so every update carries the
        // latest stored version rather than the stale one that caused the conflict.
        return Mono.defer(() -> client.fetch(ConfigMap.class, configMapName)
                        .flatMap(persisted -> {
                            // The new map replaces the whole data field, so keys missing from the
                            // new JSON are no longer stored.
                            persisted.setData(data);
                            return client.update(persisted);
                        }))
                .retryWhen(Retry.backoff(5, Duration.ofMillis(100))
                        .filter(OptimisticLockingFailureException.class::isInstance))
                .switchIfEmpty(Mono.defer(() -> createNewConfigMap(configMapName, data)))
                .then();
    }

    private Mono<ConfigMap> createNewConfigMap(String configMapName, Map<String, String> data) {
        try {
            ConfigMap configMap = new ConfigMap();
            // Metadata must be set first, since the name is assigned through it on the next line.
            configMap.setMetadata(new Metadata());
            configMap.getMetadata().setName(configMapName);
            configMap.setData(data);
            return client.create(configMap);
        } catch (Exception e) {
            log.error("创建新配置映射失败: {}", e.getMessage(), e);
            return Mono.error(new ConfigException("创建配置映射失败", e));
        }
    }

    /**
     * 配置操作异常
     */
    public static class ConfigException extends RuntimeException {
        public ConfigException(String message) {
            super(message);
        }
        
        public ConfigException(String message, Throwable cause) {
            super(message, cause);
        }
    }
}
