package org.jalrenor.access.server.security.policy;

import java.util.concurrent.TimeUnit;

import org.jalrenor.access.model.Realm;
import org.jalrenor.access.server.config.immutable.AccessConfiguration.PasswordExpiry;
import org.jalrenor.access.server.model.User;
import org.jalrenor.access.server.service.configuration.AccessInternalConfigurationService;
import org.springframework.stereotype.Component;

/**
 * With password expiry on ({@code security.passwordExpiry} of the access configuration), an internal
 * user whose password was set at least {@code expiresInDays} days ago counts as locked by expiry
 * until the password is changed.
 */
@Component
public class PasswordExpiryLockingPolicy {
    private final AccessInternalConfigurationService configurationService;

    public PasswordExpiryLockingPolicy(AccessInternalConfigurationService configurationService) {
        this.configurationService = configurationService;
    }

    /**
     * Users without a password, or whose password's age is unknown, are not locked.
     */
    public boolean isLocked(User user) {
        PasswordExpiry expiry = configurationService.getConfiguration().getSecurity().getPasswordExpiry();
        Long setAt = user.getPasswordLastModified();
        return expiry.getEnabled() && user.getRealm() == Realm.INTERNAL && user.getPassword() != null && setAt != null
                && System.currentTimeMillis() - setAt >= TimeUnit.DAYS.toMillis(expiry.getExpiresInDays());
    }
}
