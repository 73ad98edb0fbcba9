/*
 * Stand-in for Halo's scheme manager (test code, not shipped). Keeps the registered schemes and
 * the index specs each registration adds, in memory. The no-arg constructor registers the host's
 * own types the plug-in reads. Two of them, ExtensionPointDefinition and ExtensionDefinition, live
 * in the host and not in the api jar, so small look-alikes are nested here (same group, version
 * and kind, and the spec fields a plug-in's extensions/*.yaml sets). Registering a type that is
 * already known is a no-op, as in the host, so the plug-in may register ConfigMap, Plugin and
 * Theme again.
 */
package stubs.halo;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import lombok.Data;
import lombok.EqualsAndHashCode;

import run.halo.app.core.extension.Plugin;
import run.halo.app.core.extension.Setting;
import run.halo.app.core.extension.Theme;
import run.halo.app.core.extension.User;
import run.halo.app.core.extension.notification.NotificationTemplate;
import run.halo.app.core.extension.notification.Reason;
import run.halo.app.core.extension.notification.ReasonType;
import run.halo.app.core.extension.notification.Subscription;
import run.halo.app.extension.AbstractExtension;
import run.halo.app.extension.ConfigMap;
import run.halo.app.extension.Extension;
import run.halo.app.extension.GVK;
import run.halo.app.extension.GroupVersionKind;
import run.halo.app.extension.Scheme;
import run.halo.app.extension.SchemeManager;
import run.halo.app.extension.Secret;
import run.halo.app.extension.index.IndexSpecs;
import run.halo.app.extension.index.ValueIndexSpec;

public class InMemorySchemeManager implements SchemeManager {
    private final List<Scheme> schemes = new CopyOnWriteArrayList<>();
    private final Map<GroupVersionKind, List<ValueIndexSpec<?, ?>>> indexSpecs = new ConcurrentHashMap<>();

    public InMemorySchemeManager() {
        register(ConfigMap.class);
        register(Secret.class);
        register(Plugin.class);
        register(Theme.class);
        register(Setting.class);
        register(Reason.class);
        register(ReasonType.class);
        register(NotificationTemplate.class);
        register(Subscription.class);
        register(User.class);
        register(ExtensionPointDefinition.class);
        // The host looks extensions up by the point they implement.
        register(ExtensionDefinition.class, specs -> specs.add(
            IndexSpecs.<ExtensionDefinition, String>single("spec.extensionPointName", String.class)
                .indexFunc(definition -> definition.getSpec() == null
                    ? null : definition.getSpec().getExtensionPointName())));
    }

    @Override
    public <E extends Extension> void register(Class<E> type, Consumer<IndexSpecs<E>> specsConsumer) {
        Scheme scheme = Scheme.buildFromType(type);
        if (fetch(scheme.groupVersionKind()).isPresent()) {
            return;
        }
        List<ValueIndexSpec<E, ?>> specs = new ArrayList<>();
        if (specsConsumer != null) {
            specsConsumer.accept(new IndexSpecs<>() {
                @Override
                public <K extends Comparable<K>> void add(ValueIndexSpec<E, K> spec) {
                    specs.add(spec);
                }

                @Override
                public List<ValueIndexSpec<E, ?>> getIndexSpecs() {
                    return specs;
                }
            });
        }
        indexSpecs.put(scheme.groupVersionKind(), List.copyOf(specs));
        schemes.add(scheme);
    }

    @Override
    public void unregister(Scheme scheme) {
        schemes.removeIf(existing -> existing.groupVersionKind().equals(scheme.groupVersionKind()));
        indexSpecs.remove(scheme.groupVersionKind());
    }

    @Override
    public List<Scheme> schemes() {
        return List.copyOf(schemes);
    }

    /** The index specs registered with the scheme of this GVK; empty when there are none. */
    List<ValueIndexSpec<?, ?>> indexSpecs(GroupVersionKind gvk) {
        return indexSpecs.getOrDefault(gvk, List.of());
    }

    @Data
    @EqualsAndHashCode(callSuper = true)
    @GVK(group = "plugin.halo.run", version = "v1alpha1", kind = "ExtensionPointDefinition",
        plural = "extensionpointdefinitions", singular = "extensionpointdefinition")
    public static class ExtensionPointDefinition extends AbstractExtension {
        private Spec spec;

        @Data
        public static class Spec {
            private String className;
            private String displayName;
            private String type;
            private String icon;
            private String description;
        }
    }

    @Data
    @EqualsAndHashCode(callSuper = true)
    @GVK(group = "plugin.halo.run", version = "v1alpha1", kind = "ExtensionDefinition",
        plural = "extensiondefinitions", singular = "extensiondefinition")
    public static class ExtensionDefinition extends AbstractExtension {
        private Spec spec;

        @Data
        public static class Spec {
            private String className;
            private String extensionPointName;
            private String displayName;
            private String icon;
            private String description;
        }
    }
}
