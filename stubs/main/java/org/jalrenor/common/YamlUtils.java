/*
 * Stand-in for the maker's shared common library (org.jalrenor.common), which no registry serves.
 * YAML through a Jackson YAML mapper; null fields are left out.
 */
package org.jalrenor.common;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.dataformat.yaml.YAMLFactory;

public class YamlUtils extends JsonUtils {
    private static final YamlUtils INSTANCE = new YamlUtils();

    private YamlUtils() {
        super(new ObjectMapper(new YAMLFactory()));
    }

    public static YamlUtils getInstance() {
        return INSTANCE;
    }
}
