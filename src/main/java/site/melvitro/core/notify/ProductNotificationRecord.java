/*
 * Stores notification state for one reason type and recipient pair. It holds the values already
 * notified per event key, at most one pending batch written before its Reason is sent, and Reason
 * names confirmed but still awaiting finalizer release.
 */
package site.melvitro.core.notify;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import lombok.Data;
import lombok.EqualsAndHashCode;

import run.halo.app.extension.AbstractExtension;
import run.halo.app.extension.GVK;

/** 产品通知状态；所有投递批次先耐久化，确认后才写入历史。*/
@Data
@EqualsAndHashCode(callSuper = true)
@GVK(kind = "ProductNotificationRecord", group = "core.melvitro.site", version = "v1alpha1",
    plural = "productNotificationRecords", singular = "productNotificationRecord")
public class ProductNotificationRecord extends AbstractExtension {

    private String reasonType;
    private String target;
    /**
     * Maps an event key to every value already notified for it.
     */
    private Map<String, Set<String>> notifiedEvents = new LinkedHashMap<>();
    private Delivery pending;
    private Set<String> confirmedReasons = new LinkedHashSet<>();

    @Data
    public static class Delivery {
        /**
         * Also serves as the name of the Reason created for this batch.
         */
        private String reasonName;
        private Map<String, String> events;
        private Map<String, Object> attributes;
    }
}
