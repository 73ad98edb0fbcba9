/*
 * Converts settings between a JSON object of groups and ConfigMap data, where each top-level group
 * is stored as its JSON text under the group name.
 */
package site.melvitro.core.util;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.LinkedHashMap;
import java.util.Map;

import run.halo.app.extension.ConfigMap;
import run.halo.app.infra.utils.JsonUtils;

public class SettingUtils {

    public static Map<String, String> settingConfigJsonToMap(ObjectNode configJson) {
        Map<String, String> data = new LinkedHashMap<>();
        configJson.fields().forEachRemaining(entry -> data.put(entry.getKey(), entry.getValue().toString()));
        return data;
    }

    public static ObjectNode settingConfigToJson(ConfigMap configMap) {
        ObjectNode configJson = JsonUtils.mapper().createObjectNode();
        if (configMap.getData() == null) {
            return configJson;
        }
        configMap.getData().forEach((group, json) ->
                configJson.set(group, JsonUtils.jsonToObject(json, JsonNode.class)));
        return configJson;
    }
}
