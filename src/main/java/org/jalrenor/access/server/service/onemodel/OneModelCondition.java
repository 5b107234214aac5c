/*
 * Spring condition that enables the annotated beans only when the oneModelEnabled property is
 * true.
 */
package org.jalrenor.access.server.service.onemodel;

import org.jalrenor.access.server.config.AccessConfigKeys;
import org.springframework.context.annotation.Condition;
import org.springframework.context.annotation.ConditionContext;
import org.springframework.core.type.AnnotatedTypeMetadata;

/**
 * Matches when the GraphQL one-model support is on ({@link AccessConfigKeys#oneModelEnabled}).
 */
public class OneModelCondition implements Condition {

    @Override
    public boolean matches(ConditionContext context, AnnotatedTypeMetadata metadata) {
        AccessConfigKeys key = AccessConfigKeys.oneModelEnabled;
        // An unset property falls back to the key's default value. parseBoolean treats anything
        // other than "true", in any letter case, as false.
        return Boolean.parseBoolean(context.getEnvironment().getProperty(key.getPropertyName(), key.getDefaultValue()));
    }
}
