/*
 * J6 through the started host: checkPluginStatus answers STARTED for a started plug-in,
 * NOT_STARTED for one that is installed but stopped, and NOT_INSTALLED for an unknown name.
 */
package site.melvitro.core.service;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import run.halo.app.extension.Unstructured;

import site.melvitro.core.HostStackTest;

class PluginStatusHostTest extends HostStackTest {

    @Test
    void statusOfInstalledStartedAndUnknownPlugins() throws Exception {
        assertEquals("STARTED", status("standin-free-plugin"));
        assertEquals("NOT_STARTED", status("standin-paid-plugin"));
        assertEquals("NOT_INSTALLED", status("no-such-plugin"));
    }

    static String status(String pluginName) throws Exception {
        var response = stack.host().call("GET",
            "/apis/console.core.melvitro.site/v1alpha1/checkPluginStatus/" + pluginName, null);
        assertEquals(200, response.statusCode(), response.body());
        var body = Unstructured.OBJECT_MAPPER.readTree(response.body());
        assertEquals(pluginName, body.path("pluginName").asText());
        return body.path("status").asText();
    }
}
