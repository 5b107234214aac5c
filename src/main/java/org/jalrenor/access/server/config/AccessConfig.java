/*
 * Turns AccessConfigKeys entries into values. Each lookup asks the Spring environment for the
 * key's property name and falls back to the key's default. The server id falls back further to a
 * file under the home's data folder, which is created holding a random UUID when absent.
 */
package org.jalrenor.access.server.config;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.UUID;

import org.jalrenor.access.common.ServiceId;
import org.jalrenor.access.server.home.AccessHome;
import org.springframework.core.env.Environment;
import org.springframework.stereotype.Component;

/**
 * Reads the start-up settings of {@link AccessConfigKeys} from the environment.
 */
@Component
public class AccessConfig {
    private final Environment environment;
    private final AccessHome accessHome;

    public AccessConfig(Environment environment, AccessHome accessHome) {
        this.environment = environment;
        this.accessHome = accessHome;
    }

    public String getString(AccessConfigKeys key) {
        // A key whose default is null, such as accessServerId, yields null when its property is
        // unset.
        return environment.getProperty(key.getPropertyName(), key.getDefaultValue());
    }

    public boolean getBoolean(AccessConfigKeys key) {
        // Anything other than a case-insensitive "true" gives false, null included.
        return Boolean.parseBoolean(getString(key));
    }

    /**
     * The configured server id, or else the one made on the first start and kept under data/.
     */
    public ServiceId getAccessServerId() {
        String id = getString(AccessConfigKeys.accessServerId);
        if (id == null) {
            File idFile = new File(accessHome.getDataDir(), "access.server.id");
            try {
                if (!idFile.exists()) {
                    // Written only when missing, so later starts read back the same UUID.
                    Files.writeString(idFile.toPath(), UUID.randomUUID().toString(), StandardCharsets.UTF_8);
                }
                // Trimmed so that a trailing newline added by hand editing does not become part of
                // the id.
                id = Files.readString(idFile.toPath(), StandardCharsets.UTF_8).trim();
            } catch (IOException e) {
                throw new IllegalStateException("Could not read the server id from " + idFile, e);
            }
        }
        return new ServiceId(ServiceId.ACCESS_SERVICE_TYPE, id);
    }
}
