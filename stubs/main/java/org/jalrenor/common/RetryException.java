/*
 * Stand-in for the maker's shared common library (org.jalrenor.common), which no registry serves.
 * Thrown by a Retryable attempt that failed and may be tried again.
 */
package org.jalrenor.common;

public class RetryException extends Exception {

    public RetryException(String message) {
        super(message);
    }

    public RetryException(String message, Throwable cause) {
        super(message, cause);
    }
}
