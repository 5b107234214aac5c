/*
 * Stand-in for the maker's shared common library (org.jalrenor.common), which no registry serves.
 * One attempt of a call that ExecutionUtils.retry may repeat: throwing RetryException asks for another
 * attempt, any other exception ends the retries at once.
 */
package org.jalrenor.common;

@FunctionalInterface
public interface Retryable<T> {

    T tryExecute() throws Exception;
}
