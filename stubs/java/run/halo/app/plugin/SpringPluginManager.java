/*
 * Stands in for Halo's plug-in manager contract of the same name (not in the api jar). The plug-in
 * reaches it by reflection from the "pluginWrapper" bean and asks it for Halo's root context; only
 * that method is kept.
 */
package run.halo.app.plugin;

import org.springframework.context.ApplicationContext;

public interface SpringPluginManager {

    ApplicationContext getRootContext();
}
