package org.jalrenor.access.server.service.http;

import jakarta.servlet.http.HttpServletRequest;

import java.util.List;

import org.jalrenor.access.util.HttpUtils;
import org.springframework.stereotype.Service;

/**
 * Request helpers for beans and Jersey components; the work is HttpUtils'.
 */
@Service
public class HttpService {

    public String getRemoteAddress(HttpServletRequest request) {
        return HttpUtils.getRemoteAddress(request);
    }

    public List<String> getHeaderValues(HttpServletRequest request, String name) {
        return HttpUtils.getHeaderValues(request, name);
    }
}
