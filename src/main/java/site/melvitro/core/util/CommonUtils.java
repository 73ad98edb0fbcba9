/*
 * Small shared helpers: the current user's name from the reactive security context, and a record
 * turned into a map of its components by name.
 */
package site.melvitro.core.util;

import java.lang.reflect.Method;
import java.lang.reflect.RecordComponent;
import java.util.LinkedHashMap;
import java.util.Map;

import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.ReactiveSecurityContextHolder;
import org.springframework.security.core.context.SecurityContext;

import reactor.core.publisher.Mono;

public class CommonUtils {

    /**
     * Name of the authenticated principal; empty when there is no context or no authentication.
     */
    public static Mono<String> getCurrentUserName() {
        return ReactiveSecurityContextHolder.getContext()
                .mapNotNull(SecurityContext::getAuthentication)
                .filter(Authentication::isAuthenticated)
                .mapNotNull(Authentication::getName);
    }

    /**
     * Components of the record in declaration order, keyed by component name; the record type may
     * be private, so its accessors are made accessible before they are read.
     */
    public static Map<String, Object> toAttributeMap(Object record) {
        Map<String, Object> attributes = new LinkedHashMap<>();
        for (RecordComponent component : record.getClass().getRecordComponents()) {
            Method accessor = component.getAccessor();
            try {
                accessor.setAccessible(true);
                attributes.put(component.getName(), accessor.invoke(record));
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("无法读取记录字段: " + component.getName(), e);
            }
        }
        return attributes;
    }
}
