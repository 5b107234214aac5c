package org.jalrenor.access.router;

/**
 * The client of the platform's router.
 */
public interface RouterGrpcClient {
}
