/*
 * Turns a version check result into update events keyed "plugin:<key>" or "theme:<key>", each
 * mapped to the new version, and hands them to the delivery service under one fixed notification
 * type. The delivery service also receives a callback that takes a map in the same form. The
 * callback rebuilds the notification content from only the updates whose version matches an entry
 * in that map. The content has a title, a console link, per-kind counts and one summary line per
 * update. Resume paths first import earlier notified events for the target, then ask the delivery
 * service to resume.
 */
package site.melvitro.core.notify;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import lombok.Builder;
import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Component;

import reactor.core.publisher.Mono;

import run.halo.app.infra.ExternalLinkProcessor;

import site.melvitro.core.model.NewVersionVO;
import site.melvitro.core.util.CommonUtils;

/**
 * 版本更新提醒通知服务
 */
@Component
@RequiredArgsConstructor
public class VersionUpdateNotifyService {

    /**
     * Notification type shared by the import, deliver and resume calls, so all three refer to the
     * same stream of events.
     */
    public static final String VERSION_UPDATE_NOTIFICATION = "version-update-notification";

    /**
     * Relative path that ExternalLinkProcessor turns into the jump link each time content is
     * built.
     */
    private static final String VERSION_UPDATE_CONSOLE_URL = "/console/plugins";

    private final ProductNotificationDeliveryService deliveryService;
    private final ExternalLinkProcessor externalLinkProcessor;

    /**
     * 发送版本更新提醒通知。
     *
     * @param newVersionVO 新版本检测结果
     * @param target 通知目标
     * @return 投递信号
     */
    public Mono<Void> sendNotification(NewVersionVO newVersionVO, String target) {
        // Insertion order puts plugins before themes. A later entry with the same prefixed key
        // replaces the earlier value but keeps its position. A missing version is recorded as "-"
        // through versionOf, the text formatVersionInfo shows for it.
        Map<String, String> events = new LinkedHashMap<>();
        safeList(newVersionVO.getPlugins()).forEach(info ->
            events.put("plugin:" + info.getKey(), versionOf(info)));
        safeList(newVersionVO.getThemes()).forEach(info ->
            events.put("theme:" + info.getKey(), versionOf(info)));
        // The callback builds content only from entries present in delta. An update that is absent
        // from delta, or listed there under another version, is left out of the message.
        return deliveryService.deliver(VERSION_UPDATE_NOTIFICATION, target, events, delta -> {
            NewVersionVO filteredVersion = new NewVersionVO();
            filteredVersion.setPlugins(filterUpdates(newVersionVO.getPlugins(), "plugin", delta));
            filteredVersion.setThemes(filterUpdates(newVersionVO.getThemes(), "theme", delta));
            return CommonUtils.toAttributeMap(buildReasonData(filteredVersion));
        });
    }

    /**
     * 恢复投递失败的版本更新提醒。
     *
     * @param target 通知目标
     * @return 投递信号
     */
    public Mono<Void> resumeNotification(String target) {
        // Same as the two-argument form with no legacy events to import.
        return resumeNotification(target, Map.of());
    }

    /**
     * 恢复投递失败的版本更新提醒，并导入历史成功版本。
     *
     * @param target 通知目标
     * @param legacySuccessfulEvents 历史已通知事件，格式为 产品类型:标识 -> 最后已通知版本
     * @return 投递信号
     */
    public Mono<Void> resumeNotification(String target, Map<String, String> legacySuccessfulEvents) {
        // The resume Mono is created right away, but then() subscribes to it only after the import
        // has completed.
        return deliveryService.importNotifiedEvents(VERSION_UPDATE_NOTIFICATION, target, legacySuccessfulEvents)
            .then(deliveryService.resume(VERSION_UPDATE_NOTIFICATION, target));
    }

    /**
     * Keeps an update only when the map holds exactly its version under type:key. For example,
     * plugin x at 1.2 is kept for {plugin:x -> 1.2} and dropped for {plugin:x -> 1.1}; a missing
     * version matches "-".
     */
    private List<NewVersionVO.info> filterUpdates(List<NewVersionVO.info> updates, String type,
        Map<String, String> events) {
        return safeList(updates).stream()
            .filter(info -> versionOf(info).equals(events.get(type + ":" + info.getKey())))
            .toList();
    }

    private VersionUpdateReasonData buildReasonData(NewVersionVO newVersionVO) {
        List<NewVersionVO.info> pluginUpdates = safeList(newVersionVO.getPlugins());
        List<NewVersionVO.info> themeUpdates = safeList(newVersionVO.getThemes());
        // Example: two plugin updates and one theme update give the title 检测到 3 条版本更新, with
        // pluginCount "2" and themeCount "1".
        int totalCount = pluginUpdates.size() + themeUpdates.size();
        String jumpUrl = externalLinkProcessor.processLink(VERSION_UPDATE_CONSOLE_URL);
        return VersionUpdateReasonData.builder()
            .title("检测到 " + totalCount + " 条版本更新")
            .jumpUrl(jumpUrl)
            .pluginCount(String.valueOf(pluginUpdates.size()))
            .themeCount(String.valueOf(themeUpdates.size()))
            .pluginSummary(buildSummary(pluginUpdates))
            .themeSummary(buildSummary(themeUpdates))
            .build();
    }

    private List<NewVersionVO.info> safeList(List<NewVersionVO.info> versionInfos) {
        return versionInfos == null ? List.of() : versionInfos;
    }

    private String buildSummary(List<NewVersionVO.info> versionInfos) {
        if (versionInfos.isEmpty()) {
            // Placeholder for a kind with no updates, so each summary field always holds text.
            return "暂无";
        }
        return versionInfos.stream()
            .map(this::formatVersionInfo)
            .collect(Collectors.joining("\n"));
    }

    /**
     * A blank name falls back to the key, and a blank version falls back to "-". A "v" prefix is
     * then added unless "v" or "V" is already there. So Foo with 1.2.0 gives "Foo -> v1.2.0", V2
     * stays "V2", and a missing version gives "Foo -> v-".
     */
    private String formatVersionInfo(NewVersionVO.info info) {
        String name = defaultValue(info.getName(), info.getKey());
        String version = versionOf(info);
        if (!version.startsWith("v") && !version.startsWith("V")) {
            version = "v" + version;
        }
        return name + " -> " + version;
    }

    /**
     * The version as events record it and notices show it: a null or blank version becomes "-".
     */
    private String versionOf(NewVersionVO.info info) {
        return defaultValue(info.getVersion(), "-");
    }

    /**
     * Null or blank values take the fallback, and a null fallback becomes the empty string.
     */
    private String defaultValue(String value, String fallback) {
        if (value == null || value.isBlank()) {
            return fallback == null ? "" : fallback;
        }
        return value;
    }

    /**
     * Holds the notification content that the callback converts into an attribute map. Every
     * component is a String, counts included.
     */
    @Builder
    private record VersionUpdateReasonData(
        String title,
        String jumpUrl,
        String pluginCount,
        String themeCount,
        String pluginSummary,
        String themeSummary
    ) {
    }
}
