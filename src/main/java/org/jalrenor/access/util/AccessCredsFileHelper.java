/*
 * Saves a username and password as a UTF-8 properties file and reads them back into an AccessCreds
 * record, failing when either key is absent.
 */
package org.jalrenor.access.util;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Properties;

/**
 * Writes and reads a credentials file such as etc/bootstrap.creds: a properties file with
 * {@code username} and {@code password}.
 */
public final class AccessCredsFileHelper {
    private static final String USERNAME = "username";
    private static final String PASSWORD = "password";

    private AccessCredsFileHelper() {
    }

    public static void saveAccessCreds(File credsFile, String username, String password) throws IOException {
        // Parent folders come first; getAbsoluteFile gives a bare file name a real parent instead
        // of null.
        Files.createDirectories(credsFile.getAbsoluteFile().getParentFile().toPath());
        Properties creds = new Properties();
        creds.setProperty(USERNAME, username);
        creds.setProperty(PASSWORD, password);
        try (Writer writer = Files.newBufferedWriter(credsFile.toPath(), StandardCharsets.UTF_8)) {
            // Properties.store escapes special characters and still writes its own date comment
            // line even with a null comment.
            creds.store(writer, null);
        }
    }

    public static AccessCreds readAccessCreds(File credsFile) throws IOException {
        Properties creds = new Properties();
        try (Reader reader = Files.newBufferedReader(credsFile.toPath(), StandardCharsets.UTF_8)) {
            creds.load(reader);
        }
        String username = creds.getProperty(USERNAME);
        String password = creds.getProperty(PASSWORD);
        // An empty value counts as present; only a missing key fails, with the file named in the
        // message.
        if (username == null || password == null) {
            throw new IOException("Credentials file " + credsFile + " lacks " + USERNAME + " or " + PASSWORD);
        }
        return new AccessCreds(username, password);
    }

    public record AccessCreds(String username, String password) {
    }
}
