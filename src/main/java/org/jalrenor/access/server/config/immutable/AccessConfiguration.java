package org.jalrenor.access.server.config.immutable;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import lombok.Data;

/**
 * The access configuration file (etc/access.config.yml); anything it leaves out keeps the default
 * below.
 */
@Data
@JsonIgnoreProperties(ignoreUnknown = true)
public class AccessConfiguration {
    private Frontend frontend = new Frontend();
    private Security security = new Security();
    private Events events = new Events();

    @Data
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Frontend {
        private Boolean serveStatics = true;
    }

    @Data
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Security {
        private Boolean disableSwaggerUi = false;
        /**
         * Whether callers without credentials may use the REST API as the anonymous user.
         */
        private Boolean anonymousAccessEnabled = true;
        private UserLockPolicy userLockPolicy = new UserLockPolicy();
        private Authentication authentication = new Authentication();
        private PasswordExpiry passwordExpiry = new PasswordExpiry();
    }

    /**
     * When enabled, an internal user's password expires expiresInDays days after it was set.
     */
    @Data
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class PasswordExpiry {
        private Boolean enabled = false;
        private Integer expiresInDays = 60;
    }

    /**
     * A user is refused for lockSeconds after maxFailedLogins failed logins in a row.
     */
    @Data
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class UserLockPolicy {
        private Boolean enabled = true;
        private Integer maxFailedLogins = 5;
        private Integer lockSeconds = 60;
    }

    @Data
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Authentication {
        private Saml saml = new Saml();
    }

    @Data
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Saml {
        private SamlRequest request = new SamlRequest();
    }

    @Data
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class SamlRequest {
        private Boolean useArtifactoryRequest = false;
    }

    @Data
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Events {
        private Boolean enabled = false;
    }
}
