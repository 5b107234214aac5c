/*
 * Stand-in for the maker's shared common library (org.jalrenor.common), which no registry serves.
 * The failure of a retried execution; the cause is the last attempt's exception.
 */
package org.jalrenor.common;

public class ExecutionFailed extends Exception {

    public ExecutionFailed(String message, Throwable cause) {
        super(message, cause);
    }
}
