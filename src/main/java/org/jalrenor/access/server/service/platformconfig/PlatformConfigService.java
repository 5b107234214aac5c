/*
 * Holds the platform settings as raw Jackson trees in a concurrent map keyed by setting name,
 * filled once from etc/platform.config.yml in the constructor. Each get converts a tree into the
 * requested type, so different types can read the same key. Put and delete change the map, rewrite
 * the whole file and then publish a PlatformConfigUpdate, so listeners that read back see the new
 * value. publishReady fires JFConfigReadyEvent on the first context refresh only.
 */
package org.jalrenor.access.server.service.platformconfig;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.dataformat.yaml.YAMLFactory;

import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.Optional;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;

import org.jalrenor.access.common.PlatformConfigUpdateType;
import org.jalrenor.access.server.home.AccessHome;
import org.jalrenor.access.server.service.jfconfig.JFConfigReadyEvent;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.context.event.ContextRefreshedEvent;
import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Service;

/**
 * The platform settings (Crowd, HTTP-SSO, OAuth providers, SAML ...), each stored under its key.
 * They are seeded from the home's etc/platform.config.yml, a map of key to setting, and written back
 * to it when one changes. A change publishes {@link PlatformConfigUpdate}; the loaded settings
 * publish {@link JFConfigReadyEvent} once the application has started.
 */
@Service
public class PlatformConfigService {
    public static final String CONFIG_FILE = "platform.config.yml";

    /**
     * Unknown properties are ignored on read, so a stored setting with extra fields still converts
     * into a type that lacks them.
     */
    private final ObjectMapper mapper = new ObjectMapper(new YAMLFactory())
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
    private final Map<String, JsonNode> settings = new ConcurrentHashMap<>();
    private final File configFile;
    private final ApplicationEventPublisher eventPublisher;
    /**
     * Guards publishReady, because a ContextRefreshedEvent can arrive more than once.
     */
    private boolean ready;

    public PlatformConfigService(AccessHome accessHome, ApplicationEventPublisher eventPublisher) {
        this.configFile = new File(accessHome.getEtcDir(), CONFIG_FILE);
        this.eventPublisher = eventPublisher;
        if (configFile.isFile()) {
            try {
                JsonNode root = mapper.readTree(configFile);
                if (root != null) {
                    root.fields().forEachRemaining(entry -> settings.put(entry.getKey(), entry.getValue()));
                }
            } catch (IOException e) {
                throw new IllegalStateException("Could not read the platform settings " + configFile, e);
            }
        }
    }

    @EventListener(ContextRefreshedEvent.class)
    public void publishReady() {
        if (!ready) {
            ready = true;
            eventPublisher.publishEvent(new JFConfigReadyEvent(this));
        }
    }

    public <T> Optional<T> get(String key, Class<T> type) {
        JsonNode value = settings.get(key);
        // A key with an explicit YAML null counts as absent. For example, saml.general.settings: ~
        // makes getGeneralSettings fall back to its default.
        if (value == null || value.isNull()) {
            return Optional.empty();
        }
        try {
            return Optional.of(mapper.treeToValue(value, type));
        } catch (JsonProcessingException e) {
            // A stored value that cannot convert to the requested type is an error, not an empty
            // result.
            throw new IllegalStateException("Platform setting " + key + " is not a valid " + type.getSimpleName(), e);
        }
    }

    public void put(String key, Object value) {
        // valueToTree converts the value now, so later changes to the passed object do not reach
        // the stored setting.
        settings.put(key, mapper.valueToTree(value));
        save();
        eventPublisher.publishEvent(new PlatformConfigUpdate(PlatformConfigUpdateType.UPDATE, key));
    }

    public void delete(String key) {
        // Deleting a key that is not there writes nothing and publishes no event.
        if (settings.remove(key) != null) {
            save();
            eventPublisher.publishEvent(new PlatformConfigUpdate(PlatformConfigUpdateType.DELETE, key));
        }
    }

    /**
     * synchronized stops concurrent put and delete calls from writing the file at the same time.
     * Each call writes a snapshot of the whole map.
     */
    private synchronized void save() {
        ObjectNode root = mapper.createObjectNode();
        // Keys are sorted so the file is always written in alphabetical order.
        new TreeSet<>(settings.keySet()).forEach(key -> root.set(key, settings.get(key)));
        try {
            mapper.writerWithDefaultPrettyPrinter().writeValue(configFile, root);
        } catch (IOException e) {
            throw new IllegalStateException("Could not write the platform settings " + configFile, e);
        }
    }
}
