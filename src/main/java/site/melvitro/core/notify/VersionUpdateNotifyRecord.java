/*
 * Declares an extension kind in the core.melvitro.site group that holds one nested map of notified
 * versions per recipient and product. RECORD_NAME gives a fixed extension name for it.
 */
package site.melvitro.core.notify;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.LinkedHashMap;
import java.util.Map;

import lombok.Data;
import lombok.EqualsAndHashCode;

import run.halo.app.extension.AbstractExtension;
import run.halo.app.extension.GVK;

/**
 * 版本更新通知记录。
 */
@Data
@EqualsAndHashCode(callSuper = true)
@GVK(kind = "VersionUpdateNotifyRecord",
        group = "core.melvitro.site", version = "v1alpha1",
        plural = "versionUpdateNotifyRecords", singular = "versionUpdateNotifyRecord")
public class VersionUpdateNotifyRecord extends AbstractExtension {

    public static final String RECORD_NAME = "version-update-notify-record";

    /**
     * 已通知基线结构：接收人 -> 产品标识 -> 已通知的最新版本。
     */
    @Schema(description = "已通知基线：接收人 -> 产品标识 -> 已通知的最新版本")
    private Map<String, Map<String, String>> notifiedVersions = new LinkedHashMap<>();
}
