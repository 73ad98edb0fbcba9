/*
 * Lombok-generated bean holding plugin key, version, license and provider id.
 */
package site.melvitro.core.model;

import lombok.Data;

@Data
public class PluginAuthRequest {
    private String pluginKey;
    private String version;
    private String license;
    private String providerId;
}
