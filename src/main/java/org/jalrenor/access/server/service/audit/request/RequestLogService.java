package org.jalrenor.access.server.service.audit.request;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

/**
 * Writes one line per request to the {@code access.request} logger, which the home's logback file
 * sends to logs/access-request.log (with the time and the trace id in front). Fields, '|'-separated:
 * remote address, username, method, path with query, protocol, status, request and response sizes
 * in bytes (-1 when unknown), duration in ms (empty when not timed), user agent.
 */
@Service
public class RequestLogService {
    private static final Logger requestLog = LoggerFactory.getLogger("access.request");

    public void logHttpRequest(RequestLogEntry entry) {
        String pathAndQuery = entry.getQuery() == null ? entry.getPath() : entry.getPath() + "?" + entry.getQuery();
        requestLog.info(String.join("|",
                StringUtils.defaultString(entry.getRemoteAddress()),
                StringUtils.defaultString(entry.getUsername()),
                StringUtils.defaultString(entry.getMethod()),
                StringUtils.defaultString(pathAndQuery),
                StringUtils.defaultString(entry.getProtocol()),
                String.valueOf(entry.getStatus()),
                String.valueOf(entry.getRequestContentLength()),
                String.valueOf(entry.getResponseContentLength() == null ? -1 : entry.getResponseContentLength()),
                entry.getDurationMillis() == null ? "" : String.valueOf(entry.getDurationMillis()),
                StringUtils.defaultString(entry.getUserAgent())));
    }
}
