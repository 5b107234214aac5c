package org.jalrenor.access.router.registration;

/**
 * The name and revision of the running build, as the router client registers it.
 */
public record VersionRevisionInfo(String name, String revision) {
}
