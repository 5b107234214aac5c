/*
 * At startup, reads a username and password from etc/bootstrap.creds and makes sure the store
 * holds that user as an internal admin whose password matches. When the user is already an admin
 * with a matching hash, nothing is written, so restarts with an unchanged file leave the user and
 * its password age alone.
 */
package org.jalrenor.access.server.service.auth;

import jakarta.annotation.PostConstruct;

import java.io.File;
import java.io.IOException;

import lombok.extern.slf4j.Slf4j;

import org.jalrenor.access.model.Realm;
import org.jalrenor.access.server.home.AccessHome;
import org.jalrenor.access.server.model.Role;
import org.jalrenor.access.server.model.User;
import org.jalrenor.access.server.model.UserImpl;
import org.jalrenor.access.util.AccessCredsFileHelper;
import org.jalrenor.access.util.AccessCredsFileHelper.AccessCreds;
import org.springframework.security.crypto.password.PasswordEncoder;
import org.springframework.stereotype.Component;

/**
 * On start, creates the admin user of the home's etc/bootstrap.creds, or sets its password when
 * the file gives another one.
 */
@Slf4j
@Component
public class BootstrapAdminService {
    public static final String BOOTSTRAP_CREDS_FILE = "bootstrap.creds";

    private final AccessHome accessHome;
    private final UserStore userStore;
    private final PasswordEncoder passwordEncoder;

    public BootstrapAdminService(AccessHome accessHome, UserStore userStore, PasswordEncoder passwordEncoder) {
        this.accessHome = accessHome;
        this.userStore = userStore;
        this.passwordEncoder = passwordEncoder;
    }

    @PostConstruct
    public void createAdmin() throws IOException {
        File credsFile = new File(accessHome.getEtcDir(), BOOTSTRAP_CREDS_FILE);
        // A missing file is normal and leaves the users as they are.
        if (!credsFile.isFile()) {
            log.debug("No bootstrap credentials at {}", credsFile);
            return;
        }
        AccessCreds creds = AccessCredsFileHelper.readAccessCreds(credsFile);
        User admin = userStore.find(creds.username()).orElse(null);
        // Any mismatch (another role, no password or a different password) falls through to the
        // save below.
        if (admin != null && admin.getRole() == Role.ADMIN && admin.getPassword() != null
                && passwordEncoder.matches(creds.password(), admin.getPassword())) {
            return;
        }
        // An existing user is rebuilt from itself, and then its password, timestamp, realm and
        // role are overwritten.
        UserImpl.UserImplBuilder builder = admin == null ? UserImpl.builder().username(creds.username()) : UserImpl.buildFrom(admin);
        // The timestamp is set to now, which restarts the password's age for
        // PasswordExpiryLockingPolicy.
        userStore.save(builder.password(passwordEncoder.encode(creds.password())).passwordLastModified(System.currentTimeMillis())
                .realm(Realm.INTERNAL).role(Role.ADMIN).build());
        log.info("Bootstrap admin '{}' {}", creds.username(), admin == null ? "created" : "updated");
    }
}
