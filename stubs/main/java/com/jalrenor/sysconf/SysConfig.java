/*
 * Stand-in for the maker's system-configuration library (com.jalrenor.sysconf), which no registry
 * serves. Reads the home's system YAML file, flattened to dotted keys (a.b.c); a system property of
 * the same name wins over the file.
 */
package com.jalrenor.sysconf;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import org.yaml.snakeyaml.Yaml;

public class SysConfig {

    private final Map<String, String> values = new HashMap<>();

    public SysConfig(File systemYaml) {
        if (systemYaml.isFile()) {
            try (InputStream in = Files.newInputStream(systemYaml.toPath())) {
                Object root = new Yaml().load(in);
                flatten("", root);
            } catch (IOException e) {
                throw new IllegalStateException("Could not read " + systemYaml, e);
            }
        }
    }

    private void flatten(String prefix, Object node) {
        if (node instanceof Map<?, ?> map) {
            map.forEach((key, value) -> flatten(prefix.isEmpty() ? String.valueOf(key) : prefix + "." + key, value));
        } else if (node != null) {
            values.put(prefix, String.valueOf(node));
        }
    }

    public Optional<String> get(String key) {
        return Optional.ofNullable(System.getProperty(key, values.get(key)));
    }

    public Helper helper() {
        return new Helper();
    }

    public class Helper {
        public boolean exposeApplicationHeaders() {
            return get("shared.security.exposeApplicationHeaders").map(Boolean::parseBoolean).orElse(false);
        }
    }
}
