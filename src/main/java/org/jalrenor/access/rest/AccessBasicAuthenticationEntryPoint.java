/*
 * Writes a 401 answer for every refused request: a Basic challenge header naming this realm, plus
 * a JSON body holding a single error under errors.
 */
package org.jalrenor.access.rest;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.apache.commons.lang.StringUtils;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.springframework.http.HttpStatus;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.web.AuthenticationEntryPoint;
import org.springframework.stereotype.Component;

/**
 * Answers an unauthenticated request with 401, a Basic challenge and the JSON error body of
 * {@link DefaultErrorController}.
 */
@Component
public class AccessBasicAuthenticationEntryPoint implements AuthenticationEntryPoint {
    public static final String REALM = "Access";

    @Override
    @SuppressWarnings("unchecked")
    public void commence(HttpServletRequest request, HttpServletResponse response, AuthenticationException authException)
            throws IOException {
        HttpStatus status = HttpStatus.UNAUTHORIZED;
        JSONObject error = new JSONObject();
        // From the reason phrase Unauthorized this gives the code UNAUTHORIZED and the message
        // HTTP 401 Unauthorized.
        error.put("code", status.getReasonPhrase().toUpperCase().replace(" ", "_"));
        error.put("message", "HTTP " + status.value() + " " + status.getReasonPhrase());
        // The exception's message becomes the detail, so messages set by the filters reach the
        // caller; a null exception or a blank message leaves detail out.
        if (authException != null && StringUtils.isNotBlank(authException.getMessage())) {
            error.put("detail", authException.getMessage());
        }
        JSONArray errors = new JSONArray();
        errors.add(error);
        JSONObject body = new JSONObject();
        body.put("errors", errors);

        response.setStatus(status.value());
        response.setHeader("WWW-Authenticate", "Basic realm=\"" + REALM + "\"");
        response.setContentType("application/json");
        // The encoding must be set before getWriter is called, because the writer takes the
        // encoding in effect at that moment.
        response.setCharacterEncoding(StandardCharsets.UTF_8.name());
        response.getWriter().write(body.toJSONString());
    }
}
