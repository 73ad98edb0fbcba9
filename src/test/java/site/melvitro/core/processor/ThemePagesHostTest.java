/*
 * J11 through the started host: the theme page at / carries the script that sends the browser to
 * /theme-auth while the active theme declares a center and holds no licence, /theme-auth renders
 * that theme's status and reason, and / carries no script once a theme without a declaration is
 * active.
 */
package site.melvitro.core.processor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import site.melvitro.core.HostStackTest;
import site.melvitro.core.themeauth.ThemeAuthorizationService;

class ThemePagesHostTest extends HostStackTest {

    @Test
    void unlicensedThemeIsSentToTheAuthPage() {
        var host = stack.host();
        var state = host.pluginContext().getBean(ThemeAuthorizationService.class).inspectTheme("standin-theme").block();
        assertFalse(state.allowed());

        var home = host.call("GET", "/", null);
        assertEquals(200, home.statusCode());
        assertTrue(home.body().contains("data-theme-auth-status=\"" + state.status().name() + "\""), home.body());
        assertTrue(home.body().contains("window.location.href = '/theme-auth'"));

        var page = host.call("GET", "/theme-auth", null);
        assertEquals(200, page.statusCode());
        assertTrue(page.body().contains("data-status=\"" + state.status().name() + "\""), page.body());
        assertTrue(page.body().contains(state.status().label()));
        assertTrue(page.body().contains(state.reasonText()));
        assertFalse(page.body().contains("window.location.href"));

        var system = host.call("PUT", "/api/v1alpha1/configmaps/system",
            "{\"apiVersion\":\"v1alpha1\",\"kind\":\"ConfigMap\",\"metadata\":{\"name\":\"system\"},"
                + "\"data\":{\"theme\":\"{\\\"active\\\":\\\"plain-theme\\\"}\"}}");
        assertEquals(200, system.statusCode(), system.body());
        var plainHome = host.call("GET", "/", null);
        assertEquals(200, plainHome.statusCode());
        assertTrue(plainHome.body().contains("plain-theme"));
        assertFalse(plainHome.body().contains("data-theme-auth-status"), plainHome.body());
    }
}
