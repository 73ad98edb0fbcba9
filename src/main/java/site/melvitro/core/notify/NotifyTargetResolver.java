/*
 * Turns the configured notifyUsers (user names or e-mail addresses) into the list of targets:
 * trimmed, blank entries dropped, duplicates removed in first-seen order. Never returns null.
 */
package site.melvitro.core.notify;

import java.util.List;
import java.util.Objects;

import site.melvitro.core.setting.CorePluginSetting;

public class NotifyTargetResolver {

    /**
     * enabled false, a null setting or no notifyUsers all give an empty list.
     */
    public static List<String> resolve(CorePluginSetting setting, boolean enabled) {
        if (!enabled || setting == null || setting.getNotifyUsers() == null) {
            return List.of();
        }
        return setting.getNotifyUsers().stream()
                .filter(Objects::nonNull)
                .map(String::trim)
                .filter(user -> !user.isEmpty())
                .distinct()
                .toList();
    }
}
