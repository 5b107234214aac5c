/*
 * Builds a new HttpCrowdClient on every getClient call from the Crowd setting and optional proxy
 * read through CrowdService. Because nothing is cached, a changed setting is used from the next
 * call on.
 */
package org.jalrenor.access.server.service.auth.crowd;

import com.atlassian.crowd.service.client.CrowdClient;
import com.atlassian.crowd.service.client.HttpCrowdClient;

import org.jalrenor.access.server.model.authentication.CrowdSetting;
import org.jalrenor.access.server.utils.CrowdUtils;
import org.springframework.stereotype.Component;

/**
 * A Crowd client for the current Crowd settings.
 */
@Component
public class AccessCrowdClientSupplier {
    private final CrowdService crowdService;

    public AccessCrowdClientSupplier(CrowdService crowdService) {
        this.crowdService = crowdService;
    }

    /**
     * @throws IllegalStateException when no Crowd setting is stored
     */
    public CrowdClient getClient() {
        CrowdSetting setting = crowdService.getCrowdSetting()
                .orElseThrow(() -> new IllegalStateException("Crowd is not configured"));
        // The proxy is optional; when none is stored, null is passed on to
        // CrowdUtils.buildClientProps.
        return new HttpCrowdClient(CrowdUtils.buildClientProps(setting, crowdService.getProxy().orElse(null)));
    }
}
