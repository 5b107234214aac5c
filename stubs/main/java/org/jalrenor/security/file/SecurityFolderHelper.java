/*
 * Stand-in for the maker's security-file library (org.jalrenor.security.file), which no registry
 * serves. Sets POSIX permissions on a file that holds secrets.
 */
package org.jalrenor.security.file;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermission;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.Set;

public final class SecurityFolderHelper {

    public static final Set<PosixFilePermission> PERMISSIONS_MODE_600 = PosixFilePermissions.fromString("rw-------");

    private SecurityFolderHelper() {
    }

    public static void setPermissionsOnSecurityFile(Path file, Set<PosixFilePermission> permissions) throws IOException {
        Files.setPosixFilePermissions(file, permissions);
    }
}
