/*
 * Holds one plugin or theme release as a Lombok data bean with generated accessors; compatible
 * starts as true and primaryAction as NONE until something sets them.
 */
package site.melvitro.core.store.model;

import lombok.Data;

/** 插件/主题版本信息 */
@Data
public class MarketplaceVersion {
    private String version;
    private String description;
    /** 支持的 Halo 版本范围 */
    private String supportVersionRange;
    private String releaseBy;
    private String releaseTime;
    private String docUrl;
    /** 是否提供主安装包 */
    private boolean packageAvailable;
    private boolean downloadAvailable;
    /** 主安装包下载链接 */
    private String downloadUrl;
    /** 是否兼容当前 Halo 版本 */
    private boolean compatible = true;
    /** 是否为当前已安装版本 */
    private boolean installed;
    /** 主操作意图 */
    private MarketplacePrimaryAction primaryAction = MarketplacePrimaryAction.NONE;

    /**
     * True only for INSTALL, UPDATE or DOWNGRADE; NONE or any other action is not installable,
     * whatever packageAvailable or downloadAvailable say.
     */
    public boolean isInstallable() {
        return primaryAction == MarketplacePrimaryAction.INSTALL
                || primaryAction == MarketplacePrimaryAction.UPDATE
                || primaryAction == MarketplacePrimaryAction.DOWNGRADE;
    }
}
