/*
 * Declares reactive lookups of plugins and themes, plus a plugin state check. The check answers
 * with an enum value and also copies that value's code and description into plain fields.
 */
package site.melvitro.core.service;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.Getter;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

import run.halo.app.core.extension.Plugin;
import run.halo.app.core.extension.Theme;

public interface CustomService {
    Flux<Plugin> listAuthorizationPlugins();

    Flux<Theme> listAuthorizationThemes();

    Mono<Theme> getThemeByName(String name);

    Mono<Plugin> getPluginByName(String name);

    Mono<PluginStatusResponse> checkPluginStatus(String name);

    @Getter
    enum PluginStatusEnum {
        NOT_INSTALLED("NOT_INSTALLED", "未安装"),
        STARTED("STARTED", "已启动"),
        NOT_STARTED("NOT_STARTED", "未启动");
        private final String code;
        private final String description;
        PluginStatusEnum(String code, String description) {
            this.code = code;
            this.description = description;
        }
    }

    @Data
    @AllArgsConstructor
    class PluginStatusResponse {
        private String pluginName;
        private PluginStatusEnum status;
        private String statusCode;
        private String statusDescription;
    }
}
