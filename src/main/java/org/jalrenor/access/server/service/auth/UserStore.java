/*
 * Keeps the users in memory in a TreeMap keyed by username and mirrors them to users.json in the
 * home's data directory. The map is loaded once, when the component is built, and the whole map is
 * written back on each save. find and save are synchronized on the store, so a lookup never sees a
 * save half done. UserLoginService also locks on the store, which makes its look-up-then-create
 * step atomic. Each save writes a temporary file, moves it over users.json, and only then
 * publishes a user-created or user-updated event.
 */
package org.jalrenor.access.server.service.auth;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;

import org.jalrenor.access.server.home.AccessHome;
import org.jalrenor.access.server.model.User;
import org.jalrenor.access.server.model.UserImpl;
import org.jalrenor.access.server.service.jfevent.DomainAndEventTypes;
import org.jalrenor.access.server.service.jfevent.JFEventService;
import org.springframework.stereotype.Component;

/**
 * The users, kept in the home's data/users.json and rewritten whole on every change.
 */
@Component
public class UserStore {
    private final ObjectMapper mapper = new ObjectMapper();
    private final File usersFile;
    /**
     * A TreeMap iterates in key order, so the file always lists the users sorted by username.
     */
    private final Map<String, User> users = new TreeMap<>();
    private final JFEventService jfEventService;

    public UserStore(AccessHome accessHome, JFEventService jfEventService) {
        this.jfEventService = jfEventService;
        this.usersFile = new File(accessHome.getDataDir(), "users.json");
        // With no file yet the store starts empty, and the file first appears on the first save.
        if (usersFile.isFile()) {
            try {
                mapper.readValue(usersFile, new TypeReference<List<UserImpl>>() {})
                        .forEach(user -> users.put(user.getUsername(), user));
            } catch (IOException e) {
                // A file that exists but cannot be read or parsed stops the component from being
                // created, rather than letting it start with no users.
                throw new IllegalStateException("Could not read the users from " + usersFile, e);
            }
        }
    }

    public synchronized Optional<User> find(String username) {
        return Optional.ofNullable(users.get(username));
    }

    public synchronized void save(User user) {
        // put returns the previous entry for the key, so null means the username was new; saving
        // under an existing name replaces that user and counts as an update.
        boolean created = users.put(user.getUsername(), user) == null;
        // The map already holds the new user here, so if writing fails the exception leaves memory
        // ahead of the file and no event is published.
        File tempFile = new File(usersFile.getPath() + ".tmp");
        try {
            mapper.writerWithDefaultPrettyPrinter().writeValue(tempFile, users.values());
            // Writing to the temporary file first and then moving it means a failed write never
            // leaves a half-written users.json.
            Files.move(tempFile.toPath(), usersFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            throw new IllegalStateException("Could not write the users to " + usersFile, e);
        }
        jfEventService.publishUserEvent(created ? DomainAndEventTypes.USER_CREATED : DomainAndEventTypes.USER_UPDATED, user);
    }
}
