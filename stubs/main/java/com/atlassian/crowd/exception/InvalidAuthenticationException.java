/*
 * Stand-in for the Crowd client library's InvalidAuthenticationException.
 */
package com.atlassian.crowd.exception;

public class InvalidAuthenticationException extends Exception {
    public InvalidAuthenticationException(String message) {
        super(message);
    }
}
