/*
 * Renders each request forwarded to /error as a JSON body holding one error entry, built from the
 * status already set on the response and the servlet error message attribute. The endpoint derives
 * the code and message strings, and createJsonResponse assembles them into the shape
 * {"errors":[{"code":...,"message":...,"detail":...}]}.
 */
package org.jalrenor.access.rest;

import jakarta.servlet.RequestDispatcher;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.springframework.boot.webmvc.error.ErrorController;
import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.RestController;

/**
 * Service to intercept and handle HttpServletRequest / HttpServletResponse errors.
 */
@RestController
public class DefaultErrorController implements ErrorController {

    /**
     * Used as the produces media type, so error bodies are declared as UTF-8 JSON.
     */
    private static final String APPLICATION_JSON_UTF_8 = "application/json; charset=UTF-8";

    /**
     * Response for the Exceptions not thrown within the actual Controller logic. e.g CSRF, Filter Exceptions, etc.
     */
    @RequestMapping(value = "/error", produces = APPLICATION_JSON_UTF_8)
    @ResponseBody
    public JSONObject error(HttpServletRequest request, HttpServletResponse response) {
        // HttpStatus.valueOf throws IllegalArgumentException for a status code that has no
        // constant, so an unknown status fails here instead of producing a body.
        HttpStatus httpStatus = HttpStatus.valueOf(response.getStatus());
        // For status 404 the reason phrase "Not Found" becomes the code NOT_FOUND, and the next
        // line builds the message "HTTP 404 Not Found".
        String code = httpStatus.getReasonPhrase().toUpperCase().replace(" ", "_");
        String message = "HTTP " + httpStatus.value() + " " + httpStatus.getReasonPhrase();
        String detail = null;
        // Custom Exception Message if available
        Object errorMessageAttribute = request.getAttribute(RequestDispatcher.ERROR_MESSAGE);
        if (errorMessageAttribute != null) {
            detail = errorMessageAttribute.toString();
        }
        return createJsonResponse(code, message, detail);
    }

    private JSONObject createJsonResponse(String code, String message, String detail) {
        JSONObject jsonResponse = new JSONObject();
        JSONArray errors = new JSONArray();
        jsonResponse.put("errors", errors);
        JSONObject err = new JSONObject();
        err.put("code", code);
        err.put("message", message);
        // A null, empty or whitespace-only detail is left out, so the error object then has only
        // code and message.
        if (StringUtils.isNotBlank(detail)) {
            err.put("detail", detail);
        }
        errors.add(err);
        return jsonResponse;
    }
}
