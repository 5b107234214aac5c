/*
 * Stand-in for the Crowd client library's CrowdClient: the calls this server makes to a Crowd
 * server.
 */
package com.atlassian.crowd.service.client;

import com.atlassian.crowd.exception.ApplicationPermissionException;
import com.atlassian.crowd.exception.InvalidAuthenticationException;
import com.atlassian.crowd.exception.OperationFailedException;
import com.atlassian.crowd.model.authentication.CookieConfiguration;

public interface CrowdClient {

    CookieConfiguration getCookieConfiguration()
            throws OperationFailedException, ApplicationPermissionException, InvalidAuthenticationException;

    /**
     * Checks the user's password.
     *
     * @throws InvalidAuthenticationException when the user or the password is wrong
     */
    void authenticateUser(String username, String password)
            throws OperationFailedException, ApplicationPermissionException, InvalidAuthenticationException;

    /**
     * Checks the user's password and opens an SSO session.
     *
     * @return the session's token, the value of the SSO cookie
     */
    String authenticateSSOUser(String username, String password)
            throws OperationFailedException, ApplicationPermissionException, InvalidAuthenticationException;

    /**
     * The user of an open SSO session.
     *
     * @throws InvalidAuthenticationException when no session has that token
     */
    String findUsernameBySSOToken(String token)
            throws OperationFailedException, ApplicationPermissionException, InvalidAuthenticationException;
}
