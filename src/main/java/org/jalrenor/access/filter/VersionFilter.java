package org.jalrenor.access.filter;

import jakarta.ws.rs.container.ContainerRequestContext;
import jakarta.ws.rs.container.ContainerResponseContext;
import jakarta.ws.rs.container.ContainerResponseFilter;

import java.io.IOException;

import org.apache.commons.lang3.StringUtils;
import org.jalrenor.access.server.home.AccessHome;
import org.jalrenor.access.version.AccessVersion;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Adds "X-JFrog-Version" response header when application headers are exposed, or otherwise to
 * non-anonymous responses that are neither unauthorized nor server errors
 */
@Component
public class VersionFilter implements ContainerResponseFilter {

    private final AccessHome accessHome;

    @Autowired
    public VersionFilter(AccessHome accessHome){
        this.accessHome = accessHome;
    }

    @Override
    public void filter(ContainerRequestContext request, ContainerResponseContext response) throws IOException {
        // With exposeApplicationHeaders on, every response gets the header. Otherwise it needs
        // both a qualifying status and an Authorization header.
        if (accessHome.getSysConf().helper().exposeApplicationHeaders() ||
                (isVersionHeaderNeeded(response) && !isAnonymous(request))) {
            response.getHeaders().putSingle("X-JFrog-Version", "JFrog Access/" + AccessVersion.current().getName());
        }
    }

    private boolean isVersionHeaderNeeded(ContainerResponseContext response) {
        // Example: 200, 403 and 404 qualify; 401, 500 and 503 do not.
        return response.getStatus() != 401 && response.getStatus() < 500;
    }

    private boolean isAnonymous(ContainerRequestContext requestContext) {
        //If there is a potential login attempt by a user, not logged in anonymous
        return StringUtils.isBlank(requestContext.getHeaderString("Authorization"));
    }
}
