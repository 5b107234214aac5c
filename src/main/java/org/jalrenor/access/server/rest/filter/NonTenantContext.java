package org.jalrenor.access.server.rest.filter;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * A resource method that needs no tenant: TenantContextFilter lets it pass without a tenant header.
 */
@Findable
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface NonTenantContext {
}
