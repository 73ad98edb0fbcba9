/*
 * Stand-in for Halo's extension clients (test code, not shipped). One in-memory store, kept as JSON
 * trees per scheme, serves the reactive client (this class) and the blocking client (blocking()).
 * Java cannot put both interfaces on one class, as fetch, list, create, update and delete differ
 * only in return type, so the blocking one is a view over the same store.
 *
 * As in the host: every read is a fresh copy, typed or Unstructured (an object written through one
 * form reads back in the other); create sets creationTimestamp and version and fills a name from
 * generateName; an existing name or a clash on a unique index throws DuplicateKeyException, a null
 * value on a non-nullable index IllegalArgumentException; update and delete with a stale version
 * throw OptimisticLockingFailureException; an update that changes nothing is not stored and not
 * announced; delete of an object with finalizers only sets deletionTimestamp, and the object goes
 * once an update leaves it without finalizers; watchers hear add, update and delete. List options
 * (label selector and field query) are evaluated through the index functions registered with the
 * scheme manager, plus metadata.name, metadata.creationTimestamp and metadata.deletionTimestamp;
 * sort properties name such indexes, and metadata.name breaks ties. The reactive methods report
 * errors as Mono.error, and a missing fetch is an empty Mono.
 */
package stubs.halo;

import java.lang.reflect.Method;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import java.util.function.Predicate;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import org.springframework.core.convert.support.DefaultConversionService;
import org.springframework.dao.DuplicateKeyException;
import org.springframework.dao.OptimisticLockingFailureException;
import org.springframework.data.domain.Sort;
import org.springframework.http.HttpStatus;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;
import org.springframework.web.server.ResponseStatusException;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

import run.halo.app.extension.Extension;
import run.halo.app.extension.ExtensionClient;
import run.halo.app.extension.GroupVersionKind;
import run.halo.app.extension.JsonExtension;
import run.halo.app.extension.ListOptions;
import run.halo.app.extension.ListResult;
import run.halo.app.extension.MetadataOperator;
import run.halo.app.extension.PageRequest;
import run.halo.app.extension.ReactiveExtensionClient;
import run.halo.app.extension.Scheme;
import run.halo.app.extension.Unstructured;
import run.halo.app.extension.Watcher;
import run.halo.app.extension.index.IndexedQueryEngine;
import run.halo.app.extension.index.ValueIndexSpec;
import run.halo.app.extension.index.query.Condition;
import run.halo.app.extension.index.query.IndexCondition;
import run.halo.app.extension.index.query.LabelCondition;

public class InMemoryExtensionClient implements ReactiveExtensionClient {
    private static final ObjectMapper MAPPER = Unstructured.OBJECT_MAPPER;

    private final InMemorySchemeManager schemeManager;
    /** Stored objects by scheme GVK, then by name. Guarded by this. */
    private final Map<GroupVersionKind, Map<String, ObjectNode>> store = new LinkedHashMap<>();
    private final List<Watcher> watchers = new CopyOnWriteArrayList<>();
    private final ExtensionClient blocking = new BlockingClient();

    public InMemoryExtensionClient(InMemorySchemeManager schemeManager) {
        this.schemeManager = schemeManager;
    }

    /** The blocking client over the same store. */
    public ExtensionClient blocking() {
        return blocking;
    }

    @Override
    public <E extends Extension> Flux<E> list(Class<E> type, Predicate<E> predicate, Comparator<E> comparator) {
        return Flux.defer(() -> Flux.fromIterable(blocking.list(type, predicate, comparator)));
    }

    @Override
    public <E extends Extension> Mono<ListResult<E>> list(Class<E> type, Predicate<E> predicate,
                                                          Comparator<E> comparator, int page, int size) {
        return Mono.fromCallable(() -> blocking.list(type, predicate, comparator, page, size));
    }

    @Override
    public <E extends Extension> Flux<E> listAll(Class<E> type, ListOptions options, Sort sort) {
        return Flux.defer(() -> Flux.fromIterable(blocking.listAll(type, options, sort)));
    }

    @Override
    public <E extends Extension> Flux<String> listAllNames(Class<E> type, ListOptions options, Sort sort) {
        return Flux.defer(() -> Flux.fromIterable(blocking.listAllNames(type, options, sort)));
    }

    @Override
    public <E extends Extension> Flux<String> listTopNames(Class<E> type, ListOptions options, Sort sort,
                                                           int limit) {
        return Flux.defer(() -> Flux.fromIterable(blocking.listTopNames(type, options, sort, limit)));
    }

    @Override
    public <E extends Extension> Mono<ListResult<E>> listBy(Class<E> type, ListOptions options,
                                                            PageRequest page) {
        return Mono.fromCallable(() -> blocking.listBy(type, options, page));
    }

    @Override
    public <E extends Extension> Mono<ListResult<String>> listNamesBy(Class<E> type, ListOptions options,
                                                                      PageRequest page) {
        return Mono.fromCallable(() -> blocking.listNamesBy(type, options, page));
    }

    @Override
    public <E extends Extension> Mono<Long> countBy(Class<E> type, ListOptions options) {
        return Mono.fromCallable(() -> blocking.countBy(type, options));
    }

    @Override
    public <E extends Extension> Mono<E> fetch(Class<E> type, String name) {
        return Mono.defer(() -> Mono.justOrEmpty(blocking.fetch(type, name)));
    }

    @Override
    public Mono<Unstructured> fetch(GroupVersionKind gvk, String name) {
        return Mono.defer(() -> Mono.justOrEmpty(blocking.fetch(gvk, name)));
    }

    @Override
    public <E extends Extension> Mono<E> get(Class<E> type, String name) {
        return fetch(type, name).switchIfEmpty(Mono.error(() -> notFound(schemeManager.get(type), name)));
    }

    @Override
    public Mono<JsonExtension> getJsonExtension(GroupVersionKind gvk, String name) {
        // Halo's client returns the JSON form of the extension of this kind and name. This stub
        // throws UnsupportedOperationException instead.
        throw new UnsupportedOperationException("getJsonExtension");
    }

    @Override
    public <E extends Extension> Mono<E> create(E extension) {
        return Mono.fromCallable(() -> createObject(extension));
    }

    @Override
    public <E extends Extension> Mono<E> update(E extension) {
        return Mono.fromCallable(() -> updateObject(extension));
    }

    @Override
    public <E extends Extension> Mono<E> delete(E extension) {
        return Mono.fromCallable(() -> deleteObject(extension));
    }

    @Override
    public IndexedQueryEngine indexedQueryEngine() {
        // Halo's client returns its indexed query engine here. This stub throws
        // UnsupportedOperationException, so code that queries the engine directly cannot run
        // against it.
        throw new UnsupportedOperationException("indexedQueryEngine");
    }

    @Override
    public void watch(Watcher watcher) {
        watchers.add(watcher);
    }

    private synchronized <E extends Extension> E createObject(E extension) {
        Scheme scheme = schemeManager.get(extension);
        Extension copy = read(MAPPER.valueToTree(extension), scheme.type());
        MetadataOperator metadata = copy.getMetadata();
        Map<String, ObjectNode> objects = objects(scheme);
        if (!StringUtils.hasText(metadata.getName())) {
            if (!StringUtils.hasText(metadata.getGenerateName())) {
                throw new IllegalArgumentException("metadata.name or metadata.generateName is required");
            }
            String name;
            do {
                name = metadata.getGenerateName() + UUID.randomUUID().toString().substring(0, 5);
            } while (objects.containsKey(name));
            metadata.setName(name);
        }
        if (objects.containsKey(metadata.getName())) {
            throw new DuplicateKeyException(scheme.groupVersionKind().kind() + " " + metadata.getName()
                + " already exists");
        }
        metadata.setCreationTimestamp(Instant.now());
        metadata.setDeletionTimestamp(null);
        metadata.setVersion(0L);
        checkIndexes(scheme, copy);
        ObjectNode node = MAPPER.valueToTree(copy);
        objects.put(metadata.getName(), node);
        notifyWatchers(watcher -> watcher.onAdd(read(node, scheme.type())));
        return read(node, typeOf(extension));
    }

    private synchronized <E extends Extension> E updateObject(E extension) {
        Scheme scheme = schemeManager.get(extension);
        Extension copy = read(MAPPER.valueToTree(extension), scheme.type());
        MetadataOperator metadata = copy.getMetadata();
        Map<String, ObjectNode> objects = objects(scheme);
        ObjectNode oldNode = storedNode(scheme, metadata.getName(), metadata.getVersion());
        MetadataOperator oldMetadata = read(oldNode, scheme.type()).getMetadata();
        // Timestamps are the store's, not the caller's.
        metadata.setCreationTimestamp(oldMetadata.getCreationTimestamp());
        metadata.setDeletionTimestamp(oldMetadata.getDeletionTimestamp());
        if (oldNode.equals(MAPPER.valueToTree(copy))) {
            return read(oldNode, typeOf(extension));
        }
        checkIndexes(scheme, copy);
        metadata.setVersion(oldMetadata.getVersion() + 1);
        ObjectNode node = MAPPER.valueToTree(copy);
        if (metadata.getDeletionTimestamp() != null && CollectionUtils.isEmpty(metadata.getFinalizers())) {
            objects.remove(metadata.getName());
            notifyWatchers(watcher -> watcher.onDelete(read(node, scheme.type())));
        } else {
            objects.put(metadata.getName(), node);
            notifyWatchers(watcher -> watcher.onUpdate(read(oldNode, scheme.type()), read(node, scheme.type())));
        }
        return read(node, typeOf(extension));
    }

    private synchronized <E extends Extension> E deleteObject(E extension) {
        Scheme scheme = schemeManager.get(extension);
        String name = extension.getMetadata().getName();
        Extension deleted = read(storedNode(scheme, name, extension.getMetadata().getVersion()), scheme.type());
        MetadataOperator metadata = deleted.getMetadata();
        if (metadata.getDeletionTimestamp() == null) {
            metadata.setDeletionTimestamp(Instant.now());
        }
        metadata.setVersion(metadata.getVersion() + 1);
        ObjectNode node = MAPPER.valueToTree(deleted);
        if (CollectionUtils.isEmpty(metadata.getFinalizers())) {
            objects(scheme).remove(name);
        } else {
            objects(scheme).put(name, node);
        }
        notifyWatchers(watcher -> watcher.onDelete(read(node, scheme.type())));
        return read(node, typeOf(extension));
    }

    /** The stored object of this name, which must exist and carry this version. */
    private ObjectNode storedNode(Scheme scheme, String name, Long version) {
        ObjectNode node = objects(scheme).get(name);
        if (node == null) {
            throw notFound(scheme, name);
        }
        if (!Objects.equals(read(node, scheme.type()).getMetadata().getVersion(), version)) {
            throw new OptimisticLockingFailureException(scheme.groupVersionKind().kind() + " " + name
                + " was changed since version " + version);
        }
        return node;
    }

    private void checkIndexes(Scheme scheme, Extension extension) {
        String name = extension.getMetadata().getName();
        for (ValueIndexSpec<?, ?> spec : schemeManager.indexSpecs(scheme.groupVersionKind())) {
            Set<Object> values = indexValues(spec, extension);
            if (values.isEmpty() && !spec.isNullable()) {
                throw new IllegalArgumentException("Index " + spec.getName() + " of " + name + " must not be null");
            }
            if (!spec.isUnique() || values.isEmpty()) {
                continue;
            }
            for (ObjectNode node : objects(scheme).values()) {
                Extension other = read(node, scheme.type());
                if (!other.getMetadata().getName().equals(name)
                    && !Collections.disjoint(values, indexValues(spec, other))) {
                    throw new DuplicateKeyException("Duplicate key " + values + " on unique index "
                        + spec.getName() + " of " + scheme.groupVersionKind().kind());
                }
            }
        }
    }

    private synchronized <E extends Extension> List<E> select(Class<E> type, ListOptions options, Sort sort) {
        Scheme scheme = schemeManager.get(type);
        Condition condition = options == null ? Condition.empty() : options.toCondition();
        List<E> result = new ArrayList<>();
        for (ObjectNode node : objects(scheme).values()) {
            E extension = read(node, type);
            if (matches(scheme, condition, extension)) {
                result.add(extension);
            }
        }
        Comparator<E> comparator = (left, right) -> 0;
        for (Sort.Order order : sort == null ? Sort.unsorted() : sort) {
            Comparator<E> byIndex = (left, right) -> compareKeys(sortKey(scheme, left, order.getProperty()),
                sortKey(scheme, right, order.getProperty()));
            comparator = comparator.thenComparing(order.isAscending() ? byIndex : byIndex.reversed());
        }
        result.sort(comparator.thenComparing(extension -> extension.getMetadata().getName()));
        return result;
    }

    private synchronized <E extends Extension> List<E> selectAll(Class<E> type, Predicate<E> predicate,
                                                               Comparator<E> comparator) {
        List<E> result = new ArrayList<>();
        for (ObjectNode node : objects(schemeManager.get(type)).values()) {
            E extension = read(node, type);
            if (predicate == null || predicate.test(extension)) {
                result.add(extension);
            }
        }
        if (comparator != null) {
            result.sort(comparator);
        }
        return result;
    }

    private boolean matches(Scheme scheme, Condition condition, Extension extension) {
        String kind = condition.getClass().getSimpleName();
        if (condition instanceof LabelCondition label) {
            Map<String, String> labels = extension.getMetadata().getLabels() == null
                ? Map.of() : extension.getMetadata().getLabels();
            String value = labels.get(label.labelKey());
            return switch (kind) {
                case "LabelEqualsCondition" -> value != null && value.equals(component(condition, "labelValue"));
                case "LabelNotEqualsCondition" -> !Objects.equals(value, component(condition, "labelValue"));
                case "LabelExistsCondition" -> labels.containsKey(label.labelKey());
                case "LabelNotExistsCondition" -> !labels.containsKey(label.labelKey());
                case "LabelInCondition" -> value != null
                    && ((Collection<?>) component(condition, "labelValues")).contains(value);
                case "LabelNotInCondition" -> value == null
                    || !((Collection<?>) component(condition, "labelValues")).contains(value);
                default -> throw new UnsupportedOperationException("Label condition " + kind);
            };
        }
        switch (kind) {
            case "EmptyCondition", "AllCondition":
                return true;
            case "NoneCondition":
                return false;
            case "AndCondition":
                return matches(scheme, (Condition) component(condition, "left"), extension)
                    && matches(scheme, (Condition) component(condition, "right"), extension);
            case "OrCondition":
                return matches(scheme, (Condition) component(condition, "left"), extension)
                    || matches(scheme, (Condition) component(condition, "right"), extension);
            case "NotCondition":
                return !matches(scheme, (Condition) component(condition, "condition"), extension);
            default:
                break;
        }
        Set<Object> values = indexValues(scheme, extension, ((IndexCondition) condition).indexName());
        return switch (kind) {
            case "EqualCondition" -> containsKey(values, component(condition, "key"));
            case "NotEqualCondition" -> !containsKey(values, component(condition, "key"));
            case "InCondition" -> ((Collection<?>) component(condition, "keys")).stream()
                .anyMatch(key -> containsKey(values, key));
            case "NotInCondition" -> ((Collection<?>) component(condition, "keys")).stream()
                .noneMatch(key -> containsKey(values, key));
            case "IsNullCondition" -> values.isEmpty();
            case "IsNotNullCondition" -> !values.isEmpty();
            case "GreaterThanCondition" -> values.stream().anyMatch(value -> {
                int compared = compareKey(value, component(condition, "lowerBound"));
                return (Boolean) component(condition, "inclusive") ? compared >= 0 : compared > 0;
            });
            case "LessThanCondition" -> values.stream().anyMatch(value -> {
                int compared = compareKey(value, component(condition, "upperBound"));
                return (Boolean) component(condition, "inclusive") ? compared <= 0 : compared < 0;
            });
            case "BetweenCondition" -> values.stream().anyMatch(value -> between(condition, value));
            case "NotBetweenCondition" -> values.stream().noneMatch(value -> between(condition, value));
            case "StringContainsCondition" -> values.stream().anyMatch(value -> value.toString().toLowerCase()
                .contains(component(condition, "keyword").toString().toLowerCase()));
            case "StringNotContainsCondition" -> values.stream().noneMatch(value -> value.toString().toLowerCase()
                .contains(component(condition, "keyword").toString().toLowerCase()));
            case "StringStartsWithCondition" -> values.stream()
                .anyMatch(value -> value.toString().startsWith(component(condition, "prefix").toString()));
            case "StringNotStartsWithCondition" -> values.stream()
                .noneMatch(value -> value.toString().startsWith(component(condition, "prefix").toString()));
            case "StringEndsWithCondition" -> values.stream()
                .anyMatch(value -> value.toString().endsWith(component(condition, "suffix").toString()));
            case "StringNotEndsWithCondition" -> values.stream()
                .noneMatch(value -> value.toString().endsWith(component(condition, "suffix").toString()));
            default -> throw new UnsupportedOperationException("Condition " + kind);
        };
    }

    private boolean between(Condition condition, Object value) {
        int fromCompared = compareKey(value, component(condition, "fromKey"));
        int toCompared = compareKey(value, component(condition, "toKey"));
        return ((Boolean) component(condition, "fromInclusive") ? fromCompared >= 0 : fromCompared > 0)
            && ((Boolean) component(condition, "toInclusive") ? toCompared <= 0 : toCompared < 0);
    }

    /** Values of the named index for this object; built-in metadata indexes first. */
    private Set<Object> indexValues(Scheme scheme, Extension extension, String indexName) {
        MetadataOperator metadata = extension.getMetadata();
        return switch (indexName) {
            case "metadata.name" -> Set.of(metadata.getName());
            case "metadata.creationTimestamp" -> nonNull(metadata.getCreationTimestamp());
            case "metadata.deletionTimestamp" -> nonNull(metadata.getDeletionTimestamp());
            default -> indexValues(schemeManager.indexSpecs(scheme.groupVersionKind()).stream()
                .filter(spec -> spec.getName().equals(indexName))
                .findFirst()
                .orElseThrow(() -> new IllegalArgumentException("No index " + indexName + " on "
                    + scheme.groupVersionKind())), extension);
        };
    }

    /** Runs the spec's index function; the spec classes are not public, so by reflection. */
    private static Set<Object> indexValues(ValueIndexSpec<?, ?> spec, Extension extension) {
        try {
            Method method;
            try {
                method = spec.getClass().getMethod("getValue", Extension.class);
            } catch (NoSuchMethodException single) {
                method = spec.getClass().getMethod("getValues", Extension.class);
            }
            method.setAccessible(true);
            Object result = method.invoke(spec, extension);
            Set<Object> values = new HashSet<>();
            if (result instanceof Collection<?> collection) {
                collection.stream().filter(Objects::nonNull).forEach(values::add);
            } else if (result != null) {
                values.add(result);
            }
            return values;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot read index " + spec.getName(), e);
        }
    }

    private Object sortKey(Scheme scheme, Extension extension, String indexName) {
        Set<Object> values = indexValues(scheme, extension, indexName);
        return values.isEmpty() ? null : values.iterator().next();
    }

    /** Nulls first, as the smallest key. */
    private static int compareKeys(Object left, Object right) {
        if (left == null || right == null) {
            return left == null ? (right == null ? 0 : -1) : 1;
        }
        return compareKey(left, right);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static int compareKey(Object value, Object key) {
        return ((Comparable) value).compareTo(convert(key, value.getClass()));
    }

    private static boolean containsKey(Set<Object> values, Object key) {
        return values.stream().anyMatch(value -> value.equals(convert(key, value.getClass())));
    }

    /** Query keys may be given in another type than the index's, e.g. "true" for a Boolean. */
    private static Object convert(Object key, Class<?> type) {
        if (key == null || type.isInstance(key)) {
            return key;
        }
        return DefaultConversionService.getSharedInstance().convert(key, type);
    }

    /** Reads a record component of one of the api jar's package-private condition records. */
    private static Object component(Object condition, String name) {
        try {
            Method accessor = condition.getClass().getDeclaredMethod(name);
            accessor.setAccessible(true);
            return accessor.invoke(condition);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot read " + name + " of " + condition, e);
        }
    }

    private static Set<Object> nonNull(Object value) {
        return value == null ? Set.of() : Set.of(value);
    }

    private Map<String, ObjectNode> objects(Scheme scheme) {
        return store.computeIfAbsent(scheme.groupVersionKind(), gvk -> new LinkedHashMap<>());
    }

    private void notifyWatchers(Consumer<Watcher> event) {
        watchers.removeIf(Watcher::isDisposed);
        watchers.forEach(event);
    }

    private static ResponseStatusException notFound(Scheme scheme, String name) {
        return new ResponseStatusException(HttpStatus.NOT_FOUND,
            "Extension " + scheme.groupVersionKind() + "/" + name + " was not found.");
    }

    @SuppressWarnings("unchecked")
    private static <E extends Extension> Class<E> typeOf(E extension) {
        return (Class<E>) extension.getClass();
    }

    /** A fresh object of this type from a stored tree (Unstructured included). */
    private static <E> E read(ObjectNode node, Class<E> type) {
        try {
            return MAPPER.treeToValue(node, type);
        } catch (Exception e) {
            throw new IllegalStateException("Cannot read " + type.getName() + " from " + node, e);
        }
    }

    private class BlockingClient implements ExtensionClient {
        @Override
        public <E extends Extension> List<E> list(Class<E> type, Predicate<E> predicate, Comparator<E> comparator) {
            return selectAll(type, predicate, comparator);
        }

        @Override
        public <E extends Extension> ListResult<E> list(Class<E> type, Predicate<E> predicate,
                                                        Comparator<E> comparator, int page, int size) {
            List<E> all = selectAll(type, predicate, comparator);
            return new ListResult<>(page, size, all.size(), ListResult.subList(all, page, size));
        }

        @Override
        public <E extends Extension> List<E> listAll(Class<E> type, ListOptions options, Sort sort) {
            return select(type, options, sort);
        }

        @Override
        public <E extends Extension> List<String> listAllNames(Class<E> type, ListOptions options, Sort sort) {
            return select(type, options, sort).stream().map(e -> e.getMetadata().getName()).toList();
        }

        @Override
        public <E extends Extension> List<String> listTopNames(Class<E> type, ListOptions options, Sort sort,
                                                               int limit) {
            return listAllNames(type, options, sort).stream().limit(limit).toList();
        }

        @Override
        public <E extends Extension> ListResult<E> listBy(Class<E> type, ListOptions options, PageRequest page) {
            List<E> all = select(type, options, page.getSort());
            return new ListResult<>(page.getPageNumber(), page.getPageSize(), all.size(),
                ListResult.subList(all, page.getPageNumber(), page.getPageSize()));
        }

        @Override
        public <E extends Extension> ListResult<String> listNamesBy(Class<E> type, ListOptions options,
                                                                    PageRequest page) {
            ListResult<E> result = listBy(type, options, page);
            return new ListResult<>(result.getPage(), result.getSize(), result.getTotal(),
                result.getItems().stream().map(e -> e.getMetadata().getName()).toList());
        }

        @Override
        public <E extends Extension> long countBy(Class<E> type, ListOptions options) {
            return select(type, options, Sort.unsorted()).size();
        }

        @Override
        public <E extends Extension> Optional<E> fetch(Class<E> type, String name) {
            synchronized (InMemoryExtensionClient.this) {
                return Optional.ofNullable(objects(schemeManager.get(type)).get(name)).map(node -> read(node, type));
            }
        }

        @Override
        public Optional<Unstructured> fetch(GroupVersionKind gvk, String name) {
            synchronized (InMemoryExtensionClient.this) {
                return Optional.ofNullable(objects(schemeManager.get(gvk)).get(name))
                    .map(node -> read(node, Unstructured.class));
            }
        }

        @Override
        public <E extends Extension> void create(E extension) {
            createObject(extension);
        }

        @Override
        public <E extends Extension> void update(E extension) {
            updateObject(extension);
        }

        @Override
        public <E extends Extension> void delete(E extension) {
            deleteObject(extension);
        }

        @Override
        public IndexedQueryEngine indexedQueryEngine() {
            // The blocking view throws here as well, where Halo's blocking client returns its
            // query engine.
            throw new UnsupportedOperationException("indexedQueryEngine");
        }

        @Override
        public void watch(Watcher watcher) {
            watchers.add(watcher);
        }
    }
}
