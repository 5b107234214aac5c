/*
 * Stand-in for the Crowd client library's ApplicationPermissionException.
 */
package com.atlassian.crowd.exception;

public class ApplicationPermissionException extends Exception {
    public ApplicationPermissionException(String message) {
        super(message);
    }
}
