package org.jalrenor.access.server.service.auth;

/**
 * Authentication details that tell whether the request was a login request.
 */
public interface LoginWebAuthenticationDetails {
    boolean isLoginRequest();
}
