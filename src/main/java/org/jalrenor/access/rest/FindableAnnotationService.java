/*
 * Indexes, by annotation type, the HTTP method and path of each resource method under
 * org.jalrenor.access.server.rest that carries Findable directly or as a meta-annotation, then
 * answers whether an incoming request targets one of them. init scans the classpath and replaces
 * the map; it runs from the constructor and again as a post-construct callback. isAnnotated
 * normalises the request URI and looks for an equal Endpoint in the list kept for the requested
 * annotation.
 */
package org.jalrenor.access.rest;

import java.lang.annotation.Annotation;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import jakarta.annotation.PostConstruct;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.HttpMethod;
import jakarta.ws.rs.Path;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang.StringUtils;
import org.jalrenor.access.server.rest.filter.Findable;
import org.springframework.beans.factory.annotation.AnnotatedBeanDefinition;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.context.annotation.ClassPathScanningCandidateComponentProvider;
import org.springframework.core.type.AnnotatedTypeMetadata;
import org.springframework.core.type.MethodMetadata;
import org.springframework.core.type.filter.AnnotationTypeFilter;
import org.springframework.stereotype.Component;

@Component
@Slf4j
public class FindableAnnotationService {

    public static final String KEY = "value";
    /**
     * Keyed by the annotation written on the method; each list keeps endpoints in scan order,
     * duplicates included.
     */
    private Map<Class<? extends Annotation>, List<Endpoint>> annotatedEndpoints;

    public FindableAnnotationService() {
        init();
    }

    @PostConstruct
    public void init() {
        // Default filters are off, so only classes annotated with JAX-RS Path become candidates.
        ClassPathScanningCandidateComponentProvider provider = new ClassPathScanningCandidateComponentProvider(false);
        provider.addIncludeFilter(new AnnotationTypeFilter(Path.class));

        annotatedEndpoints = buildAnnotatedEndpoint(provider);
    }

    public boolean isAnnotated(HttpServletRequest request, Class<? extends Annotation> annotation) {
        // Strips one trailing slash, then the context path and the Jersey servlet path. For example,
        // "/access/api/v1/tokens/" becomes "/v1/tokens". Matching is exact equality on HTTP method
        // and path string.
        String path = StringUtils.removeStart(StringUtils.removeEnd(request.getRequestURI(), "/"),
                request.getContextPath() + request.getServletPath());

        // An annotation type with no recorded endpoints has no map entry and yields false.
        return Optional.ofNullable(annotatedEndpoints.get(annotation))
                .map(endpoints -> endpoints.contains(new Endpoint(request.getMethod(), path)))
                .orElse(false);
    }

    private Map<Class<? extends Annotation>, List<Endpoint>> buildAnnotatedEndpoint(ClassPathScanningCandidateComponentProvider provider) {
        Map<Class<? extends Annotation>, List<Endpoint>> annotatedEndpointsByType = new HashMap<>();
        Set<BeanDefinition> beanDefs = provider.findCandidateComponents("org.jalrenor.access.server.rest");

        for (BeanDefinition beanDefinition : beanDefs) {
            if (beanDefinition instanceof AnnotatedBeanDefinition annotatedBeanDefinition) {
                String basePath = getResourcePath(annotatedBeanDefinition);
                Set<MethodMetadata> annotatedMethods = annotatedBeanDefinition.getMetadata().getAnnotatedMethods(Findable.class.getCanonicalName());

                for (MethodMetadata md : annotatedMethods) {
                    // extractValue returns an empty string when the annotation is absent, so a
                    // method without its own Path contributes just the resource path.
                    String methodPath = extractValue(md, Path.class.getCanonicalName());
                    // The verb is the value of HttpMethod, which JAX-RS verb annotations such as
                    // GET carry as a meta-annotation, giving a string like "GET".
                    String method = extractValue(md, HttpMethod.class.getCanonicalName());

                    // A resource path "/v1/tokens" with an empty method path gives "/v1/tokens/"
                    // and then "/v1/tokens"; with "revoke" it gives "/v1/tokens/revoke". Template
                    // segments stay as literal text.
                    String uri = StringUtils.removeEnd(basePath + "/" + methodPath, "/");
                    Class<? extends Annotation> annotation = getRootAnnotationType(md, Findable.class);

                    add(annotatedEndpointsByType, annotation, new Endpoint(method, uri));
                }
            }
        }

        return annotatedEndpointsByType;
    }

    private void add(Map<Class<? extends Annotation>, List<Endpoint>> annotatedEndpointsByType, Class<? extends Annotation> annotation, Endpoint endpoint) {
        if (annotatedEndpointsByType.containsKey(annotation)) {
            annotatedEndpointsByType.get(annotation).add(endpoint);
            return;
        }

        List<Endpoint> endpoints = new ArrayList<>();
        endpoints.add(endpoint);
        annotatedEndpointsByType.put(annotation, endpoints);
    }

    private String getResourcePath(AnnotatedBeanDefinition abd) {
        return extractValue(abd.getMetadata(), Path.class.getCanonicalName());
    }

    private String extractValue(AnnotatedTypeMetadata metadata, String annotationName) {
        // Reads the value attribute and casts it to String; a missing annotation maps to an empty
        // string.
        return (String) Optional.ofNullable(metadata.getAnnotationAttributes(annotationName)).map(m -> m.get(KEY)).orElse("");
    }

    private Class<? extends Annotation> getRootAnnotationType(MethodMetadata md, Class<? extends Annotation> annotation) {
        // The root of the merged annotation is the one declared on the method, so a method whose
        // annotation is meta-annotated with Findable is filed under that annotation, and one
        // annotated with Findable itself is filed under Findable.
        return md.getAnnotations().get(annotation).getRoot().getMetaTypes().get(0);
    }

    /**
     * Record equality compares both components, which the contains lookup in isAnnotated relies
     * on.
     */
    record Endpoint(String httpMethod, String path) {
    }
}
