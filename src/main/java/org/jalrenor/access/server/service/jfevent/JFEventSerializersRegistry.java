package org.jalrenor.access.server.service.jfevent;

import org.jalrenor.jfevent.components.Serializer;
import org.jalrenor.jfevent.event.DomainId;

/**
 * The payload serializer of each event domain.
 */
public interface JFEventSerializersRegistry {
    Serializer<Object> get(DomainId domainId);
}
