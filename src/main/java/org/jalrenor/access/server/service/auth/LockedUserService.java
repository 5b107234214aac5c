/*
 * Tracks failed logins per username in memory, fed by Spring Security's bad-credentials and
 * success events. While the policy is on, each failure adds one to the user's count; reaching the
 * configured maximum resets the count and sets a lock end time, which isLocked compares with the
 * UTC clock. A success drops the user's record, clearing both the count and the lock. Records live
 * only in this map, so a restart forgets them.
 */
package org.jalrenor.access.server.service.auth;

import java.time.Clock;
import java.time.Instant;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import lombok.extern.slf4j.Slf4j;

import org.jalrenor.access.server.config.immutable.AccessConfiguration.UserLockPolicy;
import org.jalrenor.access.server.service.configuration.AccessInternalConfigurationService;
import org.springframework.context.event.EventListener;
import org.springframework.security.authentication.event.AuthenticationFailureBadCredentialsEvent;
import org.springframework.security.authentication.event.AuthenticationSuccessEvent;
import org.springframework.stereotype.Service;

/**
 * Counts the failed logins of each user from the authentication manager's events and locks the user
 * for a while after too many in a row, as the access configuration's user lock policy says.
 */
@Slf4j
@Service
public class LockedUserService {
    private final AccessInternalConfigurationService configurationService;
    private final Clock clock = Clock.systemUTC();
    /**
     * Keyed by the name as given at login; each record is changed only while holding its own
     * monitor.
     */
    private final Map<String, FailedLogins> failedLogins = new ConcurrentHashMap<>();

    public LockedUserService(AccessInternalConfigurationService configurationService) {
        this.configurationService = configurationService;
    }

    public boolean isLocked(String username) {
        FailedLogins failures = failedLogins.get(username);
        // A lock ends by itself once the clock reaches lockedUntil; no cleanup is needed for this
        // to answer false.
        return failures != null && failures.lockedUntil != null && clock.instant().isBefore(failures.lockedUntil);
    }

    @EventListener
    public void onFailure(AuthenticationFailureBadCredentialsEvent event) {
        UserLockPolicy policy = configurationService.getConfiguration().getSecurity().getUserLockPolicy();
        String username = event.getAuthentication().getName();
        // Failures while the user is already locked are not counted, so they do not lengthen the
        // lock.
        if (!Boolean.TRUE.equals(policy.getEnabled()) || username == null || isLocked(username)) {
            return;
        }
        FailedLogins failures = failedLogins.computeIfAbsent(username, name -> new FailedLogins());
        synchronized (failures) {
            failures.count++;
            // Example: with maxFailedLogins 3 and lockSeconds 300, the third failure in a row sets
            // the count back to 0 and locks the user for five minutes.
            if (failures.count >= policy.getMaxFailedLogins()) {
                failures.count = 0;
                failures.lockedUntil = clock.instant().plusSeconds(policy.getLockSeconds());
                log.info("User '{}' is locked until {} after {} failed logins", username, failures.lockedUntil,
                        policy.getMaxFailedLogins());
            }
        }
    }

    @EventListener
    public void onSuccess(AuthenticationSuccessEvent event) {
        // Removing the record also lifts any current lock.
        failedLogins.remove(event.getAuthentication().getName());
    }

    private static class FailedLogins {
        private int count;
        private Instant lockedUntil;
    }
}
