/*
 * Holds the core plugin settings for the "general" group. Unknown JSON keys are ignored and
 * setters return this for chaining. Every field is a wrapper type, so a key that is absent stays
 * null and does not become false or zero.
 */
package site.melvitro.core.setting;

import com.fasterxml.jackson.annotation.JsonAlias;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

import lombok.Data;
import lombok.experimental.Accessors;

import site.melvitro.core.annotation.GroupName;

@Data
@Accessors(chain = true)
@GroupName("general")
@JsonIgnoreProperties(ignoreUnknown = true)
public class CorePluginSetting {
    /**
     * ConfigMap 名称常量。
     */
    public static final String CONFIG_MAP_NAME = "lywq-plugin-core-config";

    private Boolean versionCheckEnabled;

    private Integer versionCheckIntervalMinutes;

    private Boolean versionUpdateNotifyEnabled;

    private Boolean marketplaceEnabled;

    private Boolean centerDirectoryEnabled;

    private Integer centerDirectorySyncIntervalMinutes;

    private Boolean expiryNoticeEnabled;

    private Integer expiryNoticeDays;

    private Integer checkIntervalMinutes;

    /**
     * An input key named versionUpdateNotifyUsers also fills this list.
     */
    @JsonAlias("versionUpdateNotifyUsers")
    private List<String> notifyUsers;
}
