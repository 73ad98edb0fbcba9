/*
 * Mutable Lombok bean listing the plugins and themes that have a newer version, each as an info
 * entry with key, name, version and download URL.
 */
package site.melvitro.core.model;

import java.util.List;

import lombok.Data;

@Data
public class NewVersionVO {
    private List<info> plugins;
    private List<info> themes;

    @Data
    public static class info {
        private String key;
        private String name;
        private String version;
        private String downloadUrl;
    }
}
