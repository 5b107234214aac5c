/*
 * Binds a tenant context to each servlet request from the tenant id header and clears it when the
 * request ends. shouldNotFilter skips the filter when multi-tenancy is disabled, or when the
 * matched resource carries NonTenantContext and the request has no tenant id. Otherwise
 * doFilterInternal requires a non-blank header, loads the context through MultiTenantService, runs
 * the rest of the chain, and clears the context in a finally block.
 */
package org.jalrenor.access.filter;

import jakarta.annotation.Priority;
import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.ws.rs.container.ResourceInfo;
import jakarta.ws.rs.core.Context;

import java.io.IOException;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.jalrenor.access.multitenant.MultiTenantService;
import org.jalrenor.access.rest.FindableAnnotationService;
import org.jalrenor.access.server.rest.filter.NonTenantContext;
import org.springframework.stereotype.Component;
import org.springframework.web.filter.OncePerRequestFilter;

@Slf4j
@Priority(Integer.MIN_VALUE + 10)
@Component
public class TenantContextFilter extends OncePerRequestFilter {

    static final int PRIORITY = Integer.MIN_VALUE + 10;

    private final FindableAnnotationService findableAnnotationService;
    private final MultiTenantService multiTenantService;

    @Context
    private ResourceInfo resourceInfo;

    public TenantContextFilter(MultiTenantService multiTenantService, FindableAnnotationService findableAnnotationService) {
        this.multiTenantService = multiTenantService;
        this.findableAnnotationService = findableAnnotationService;
    }

    @Override
    protected void doFilterInternal(HttpServletRequest request,
                                    HttpServletResponse response,
                                    FilterChain filterChain) throws ServletException, IOException {
        try {
            // The same header is read again in hasNonTenantContextAnnotationAndNoTenantId.
            String tenantId = request.getHeader("X-JFrog-Tenant-Id");
            // A blank or absent header stops the request with an IllegalArgumentException before
            // any tenant context is loaded; the finally block still runs clearTenantContext.
            if (StringUtils.isBlank(tenantId)) {
                throw new IllegalArgumentException("Tenant Id is missing");
            }
            // The context is loaded before the chain continues, so later filters and handlers run
            // with this tenant.
            multiTenantService.loadTenantContext(tenantId);
            filterChain.doFilter(request, response);
        } finally {
            log.trace("Clearing TenantContext.");
            // Runs in finally, so the context does not outlive the request even when the header
            // check or the chain throws.
            multiTenantService.clearTenantContext();
        }
    }

    @Override
    protected boolean shouldNotFilter(HttpServletRequest request) {
        // With multi-tenancy disabled, every request skips the filter, whatever its headers.
        if (!multiTenantService.isEnabled()) {
            return true;
        }
        // An annotated request that does send a tenant id is still filtered and gets that tenant's
        // context.
        if (hasNonTenantContextAnnotationAndNoTenantId(request)) {
            log.debug("Not filtering using tenant context filter, Request {} is " +
                    "annotated as NonTenantContext and does not have tenant id header", request.getRequestURI());
            return true;
        }
        return false;
    }

    /**
     * Both conditions must hold, so a NonTenantContext resource with a tenant id header is
     * filtered normally.
     */
    private boolean hasNonTenantContextAnnotationAndNoTenantId(HttpServletRequest request) {
        return findableAnnotationService.isAnnotated(request, NonTenantContext.class)
                && StringUtils.isBlank(request.getHeader("X-JFrog-Tenant-Id"));
    }
}
