/*
 * Keeps one stored record, named version-update-notify-record, that maps each notification target
 * to the product keys and versions already notified for it. Reads pass through sanitize, which
 * returns fresh maps without blank targets or null keys and values. A read with no stored record
 * returns an empty map. A write fetches the record, merges the new versions into copies of its
 * data, and updates it. If no record exists, the write creates one instead. A version conflict or
 * a duplicate create reruns the whole fetch, merge and write sequence, so the merge is redone on
 * the latest data.
 */
package site.melvitro.core.notify;

import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.dao.DuplicateKeyException;
import org.springframework.dao.OptimisticLockingFailureException;
import org.springframework.stereotype.Component;

import reactor.core.publisher.Mono;
import reactor.util.retry.Retry;

import run.halo.app.extension.Metadata;
import run.halo.app.extension.ReactiveExtensionClient;

/**
 * 版本更新提醒去重记录服务。
 */
@Slf4j
@Component
@RequiredArgsConstructor
public class VersionUpdateNotifyRecordService {

    /**
     * Retries allowed after the first attempt. Once five retries have failed, the error reaches
     * the caller and nothing is written.
     */
    private static final int UPSERT_RETRY_TIMES = 5;
    /**
     * Delay before the first retry. Reactor's backoff spec grows it exponentially, with jitter, on
     * later attempts.
     */
    private static final Duration UPSERT_RETRY_BACKOFF = Duration.ofMillis(100);

    private final ReactiveExtensionClient extensionClient;

    /**
     * 获取已通知目标的产品版本映射。
     *
     * @return 目标 -> 产品标识 -> 已通知版本
     */
    public Mono<Map<String, Map<String, String>>> getNotifiedVersions() {
        // A missing record yields an empty immutable map instead of an empty Mono, so callers
        // always receive a value.
        return extensionClient.fetch(VersionUpdateNotifyRecord.class, VersionUpdateNotifyRecord.RECORD_NAME)
            .map(record -> sanitize(record.getNotifiedVersions()))
            .defaultIfEmpty(Map.of());
    }

    /**
     * 合并已成功投递的版本记录。
     *
     * @param targets 通知目标列表
     * @param versions 产品标识 -> 已成功通知版本
     * @return 写入完成信号，没有成功投递版本时为空操作
     */
    public Mono<Void> mergeNotifiedVersions(List<String> targets, Map<String, String> versions) {
        // With no target or no version there is nothing to record, so this completes at once
        // without touching storage.
        if (targets == null || targets.isEmpty() || versions == null || versions.isEmpty()) {
            return Mono.empty();
        }
        // 乐观锁更新竞争或重复创建时退避重试
        return Mono.defer(() -> extensionClient.fetch(
                VersionUpdateNotifyRecord.class, VersionUpdateNotifyRecord.RECORD_NAME)
                    .flatMap(record -> {
                        // The merge runs against the data fetched in this attempt. Because the
                        // chain is deferred, a retry refetches and merges again instead of reusing
                        // stale state.
                        record.setNotifiedVersions(merge(record.getNotifiedVersions(), targets, versions));
                        // A concurrent write surfaces here as OptimisticLockingFailureException,
                        // which the retry filter below accepts.
                        return extensionClient.update(record);
                    })
                    .switchIfEmpty(Mono.defer(() -> extensionClient.create(newRecord(merge(null, targets, versions)))))
            )
            .retryWhen(Retry.backoff(UPSERT_RETRY_TIMES, UPSERT_RETRY_BACKOFF)
                .filter(error -> error instanceof OptimisticLockingFailureException
                    || error instanceof DuplicateKeyException))
            .then();
    }

    /**
     * Builds a record under the same fixed name the fetch calls use. If another writer creates it
     * first, the DuplicateKeyException is retried, and the next attempt finds the record and takes
     * the update path.
     */
    private VersionUpdateNotifyRecord newRecord(Map<String, Map<String, String>> notifiedVersions) {
        VersionUpdateNotifyRecord record = new VersionUpdateNotifyRecord();
        record.setMetadata(new Metadata());
        record.getMetadata().setName(VersionUpdateNotifyRecord.RECORD_NAME);
        record.setNotifiedVersions(notifiedVersions);
        return record;
    }

    /**
     * Returns a new map in which existing entries are copied and every target receives all given
     * versions, replacing older versions for the same product key. Example: existing {a:{plugin:x
     * -> 1.0}}, targets [a, b] and versions {plugin:x -> 1.1} give {a:{plugin:x -> 1.1},
     * b:{plugin:x -> 1.1}}.
     */
    private Map<String, Map<String, String>> merge(Map<String, Map<String, String>> existing,
        List<String> targets, Map<String, String> versions) {
        Map<String, Map<String, String>> merged = new LinkedHashMap<>();
        if (existing != null) {
            existing.forEach((target, productVersions) ->
                merged.put(target, copyVersions(productVersions)));
        }
        for (String target : targets) {
            merged.computeIfAbsent(target, ignored -> new LinkedHashMap<>()).putAll(versions);
        }
        return merged;
    }

    /**
     * Drops null or blank targets and, through copyVersions, null product keys or versions. Empty
     * input returns an immutable Map.of(); other results are new LinkedHashMaps.
     */
    private Map<String, Map<String, String>> sanitize(Map<String, Map<String, String>> notifiedVersions) {
        if (notifiedVersions == null || notifiedVersions.isEmpty()) {
            return Map.of();
        }
        Map<String, Map<String, String>> sanitized = new LinkedHashMap<>();
        notifiedVersions.forEach((target, productVersions) -> {
            if (target == null || target.isBlank()) {
                return;
            }
            sanitized.put(target, copyVersions(productVersions));
        });
        return sanitized;
    }

    /**
     * A null map becomes an empty one, and entries with a null key or a null version are skipped.
     */
    private Map<String, String> copyVersions(Map<String, String> versions) {
        Map<String, String> copied = new LinkedHashMap<>();
        if (versions == null) {
            return copied;
        }
        versions.forEach((productKey, version) -> {
            if (productKey == null || version == null) {
                return;
            }
            copied.put(productKey, version);
        });
        return copied;
    }
}
