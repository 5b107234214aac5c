/*
 * Reads etc/access.config.yml under the AccessHome once, in the constructor, into an
 * AccessConfiguration. Later changes to the file are not picked up by this instance.
 */
package org.jalrenor.access.server.service.configuration;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.dataformat.yaml.YAMLFactory;

import java.io.File;
import java.io.IOException;

import org.jalrenor.access.server.config.immutable.AccessConfiguration;
import org.jalrenor.access.server.home.AccessHome;
import org.springframework.stereotype.Service;

/**
 * Loads the access configuration from the home's etc/access.config.yml once, on start; without the
 * file every setting keeps its default.
 */
@Service
public class AccessInternalConfigurationService {
    public static final String CONFIG_FILE = "access.config.yml";

    private final AccessConfiguration configuration;

    public AccessInternalConfigurationService(AccessHome accessHome) {
        File configFile = new File(accessHome.getEtcDir(), CONFIG_FILE);
        try {
            // A missing file, or a directory of that name, yields a default AccessConfiguration. A
            // file that exists but fails to parse makes construction fail with
            // IllegalStateException.
            configuration = configFile.isFile() ?
                    new ObjectMapper(new YAMLFactory()).readValue(configFile, AccessConfiguration.class) :
                    new AccessConfiguration();
        } catch (IOException e) {
            throw new IllegalStateException("Could not read the access configuration " + configFile, e);
        }
    }

    public AccessConfiguration getConfiguration() {
        return configuration;
    }
}
