/*
 * Wires SAML 2.0 login and logout into Spring Security for requests under the SAML UI API paths. A
 * top-priority filter chain hands login responses to a provider manager holding the OpenSAML 5
 * provider and a legacy provider. Their validators, built here, widen the accepted audiences and
 * recipients with variants of the configured custom base URL, and fall back to a fixed localhost
 * URL when none is set. Outgoing authentication requests go through a dynamic registration
 * resolver, and for the "default" registration they may carry an issuer taken from the asserting
 * party. The validators read the base URL and context path on each call, so configuration changes
 * take effect without rebuilding beans.
 */
package org.jalrenor.access.saml;

import com.google.common.collect.Iterables;

import java.time.Duration;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import lombok.extern.slf4j.Slf4j;

import org.jalrenor.access.rest.SsoAuthenticationEntryPointFailureHandler;
import org.jalrenor.access.saml.legacy.SamlLegacyProvider;
import org.jalrenor.access.server.service.auth.saml.SamlLoginService;
import org.jalrenor.access.server.service.auth.saml.SamlService;
import org.jalrenor.access.server.service.configuration.AccessInternalConfigurationService;
import org.jalrenor.access.server.service.configuration.InternalConfigurationServicePool;
import org.jalrenor.access.server.service.http.HttpService;
import org.jalrenor.access.server.service.platform.customurl.ArtifactoryCustomUrlService;
import org.opensaml.core.config.ConfigurationService;
import org.opensaml.core.xml.config.XMLObjectProviderRegistry;
import org.opensaml.saml.saml2.assertion.SAML2AssertionValidationParameters;
import org.opensaml.saml.saml2.core.AuthnRequest;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Primary;
import org.springframework.core.annotation.Order;
import org.springframework.core.convert.converter.Converter;
import org.springframework.http.HttpMethod;
import org.springframework.security.authentication.InternalAuthenticationServiceException;
import org.springframework.security.authentication.ProviderManager;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.config.annotation.web.configuration.EnableWebSecurity;
import org.springframework.security.config.annotation.web.configurers.AbstractHttpConfigurer;
import org.springframework.security.config.http.SessionCreationPolicy;
import org.springframework.security.saml2.core.Saml2ErrorCodes;
import org.springframework.security.saml2.core.Saml2ResponseValidatorResult;
import org.springframework.security.saml2.provider.service.authentication.OpenSaml5AuthenticationProvider;
import org.springframework.security.saml2.provider.service.registration.RelyingPartyRegistrationRepository;
import org.springframework.security.saml2.provider.service.web.RelyingPartyRegistrationResolver;
import org.springframework.security.saml2.provider.service.web.Saml2AuthenticationTokenConverter;
import org.springframework.security.saml2.provider.service.web.authentication.OpenSaml5AuthenticationRequestResolver;
import org.springframework.security.saml2.provider.service.web.authentication.Saml2AuthenticationRequestResolver;
import org.springframework.security.web.AuthenticationEntryPoint;
import org.springframework.security.web.SecurityFilterChain;
import org.springframework.security.web.authentication.logout.LogoutFilter;
import org.springframework.security.web.authentication.logout.LogoutSuccessEventPublishingLogoutHandler;
import org.springframework.security.web.authentication.logout.SecurityContextLogoutHandler;
import org.springframework.security.web.servlet.util.matcher.PathPatternRequestMatcher;
import org.springframework.security.web.util.matcher.AndRequestMatcher;
import org.springframework.security.web.util.matcher.RequestMatcher;
import org.springframework.util.StringUtils;

@Configuration
@EnableWebSecurity
@Slf4j
public class SamlConfiguration {
    /**
     * This is the lowest possible order value, so Spring Security tries this chain's matcher
     * before any other chain. Requests outside the SAML paths still fall through to later chains
     * because of the security matcher.
     */
    public static final int CHAIN_ORDER = Integer.MIN_VALUE;

    @Bean
    @Order(CHAIN_ORDER)
    public SecurityFilterChain samlFilterChain(HttpSecurity http,
                                               OpenSaml5AuthenticationProvider samlProvider,
                                               SamlLegacyProvider samlLegacyProvider,
                                               SamlLoginService samlLoginService,
                                               AuthenticationEntryPoint authenticationEntryPoint,
                                               ApplicationEventPublisher publisher,
                                               HttpService httpService) {
        // ProviderManager asks each provider that supports the token, in this order, and stops at
        // the first result. An ordinary authentication failure moves on to the next provider. The
        // InternalAuthenticationServiceException thrown by validateInResponseTo ends the attempt
        // at once, so the legacy provider is not tried.
        ProviderManager authenticationManager = new ProviderManager(samlProvider, samlLegacyProvider);
        // The security matcher limits this chain to the SAML UI API paths. The login processing
        // URL takes the registration id from its last path segment, and that id selects the
        // registration used to validate the response.
        http
                // We don't want to store an HTTP session in STATELESS mode
                .sessionManagement(sessionMgmt -> sessionMgmt.sessionCreationPolicy(SessionCreationPolicy.STATELESS))
                // We don't want to do CSRF protection for the SAML filter chain
                .csrf(AbstractHttpConfigurer::disable)
                .securityMatcher("/api/ui/saml/**")
                .saml2Login(saml2Login ->
                        saml2Login.loginProcessingUrl("/api/ui/saml/login/{registrationId}")
                                .authenticationManager(authenticationManager)
                                .successHandler(new SamlAuthenticationSuccessHandler("/api/ui/saml/login", samlLoginService,
                                                publisher, httpService)
                                )
                                .failureHandler(new SsoAuthenticationEntryPointFailureHandler(
                                        authenticationEntryPoint, publisher, httpService
                                ))
                );
        return http.build();
    }

    /**
     * The legacy provider gets the same audience widening as the OpenSAML 5 provider. It does not
     * get the recipient widening that the OpenSAML 5 path adds for the default registration.
     */
    @Bean
    public SamlLegacyProvider samlLegacyProvider(SamlService samlService,
                                                 ArtifactoryCustomUrlService artifactoryCustomUrlService) {
        SamlLegacyProvider provider = new SamlLegacyProvider(samlService);
        provider.setAssertionValidator(createLegacyAssertionValidator(artifactoryCustomUrlService));
        return provider;
    }

    /**
     * Both default validators are replaced. Assertions get audience widening, plus recipient
     * widening for the default registration. Responses get the InResponseTo and destination
     * handling from createResponseValidator.
     */
    @Bean
    public OpenSaml5AuthenticationProvider authenticationProvider(
            ArtifactoryCustomUrlService artifactoryCustomUrlService) {
        OpenSaml5AuthenticationProvider openSaml5AuthenticationProvider =
                new OpenSaml5AuthenticationProvider();
        openSaml5AuthenticationProvider
                .setAssertionValidator(
                        createAssertionValidator(
                                artifactoryCustomUrlService
                        )
                );
        openSaml5AuthenticationProvider
                .setResponseValidator(
                        createResponseValidator(
                              artifactoryCustomUrlService
                        )
                );

        return openSaml5AuthenticationProvider;
    }

    @Primary
    @Bean
    public RelyingPartyRegistrationResolver relyingPartyRegistrationResolver(
            @Qualifier("refreshableRelyingPartyRegistrationRepository")
            RelyingPartyRegistrationRepository relyingPartyRegistrationRepository,
            ArtifactoryCustomUrlService artifactoryCustomUrlService,
            InternalConfigurationServicePool configurationServicePool) {
        return new DynamicRelyingPartyRegistrationResolver(relyingPartyRegistrationRepository,
                artifactoryCustomUrlService, configurationServicePool);
    }

    /**
     * Resolves the registration for outgoing authentication requests. It is wrapped by the
     * OpenSAML 5 request resolver in the next bean rather than used on its own.
     */
    @Bean
    public DynamicRelyingRegistrationRequestResolver dynamicRelyingRegistrationRequestResolver(
            RelyingPartyRegistrationRepository relyingPartyRegistrationRepository,
            ArtifactoryCustomUrlService artifactoryCustomUrlService,
            InternalConfigurationServicePool configurationServicePool) {
        return new DynamicRelyingRegistrationRequestResolver(relyingPartyRegistrationRepository,
                artifactoryCustomUrlService, configurationServicePool);
    }

    @Bean
    public Saml2AuthenticationRequestResolver saml2AuthenticationRequestResolver(
            DynamicRelyingRegistrationRequestResolver dynamicRelyingRegistrationRequestResolver,
            InternalConfigurationServicePool configurationServicePool
            ) {
        OpenSaml5AuthenticationRequestResolver resolver = new OpenSaml5AuthenticationRequestResolver(
                dynamicRelyingRegistrationRequestResolver
        );
        // Authentication requests start only on the authenticate path, and its registration id
        // segment picks which registration the dynamic resolver returns.
        resolver.setRequestMatcher(
                PathPatternRequestMatcher.withDefaults().matcher("/api/ui/saml/authenticate/{registrationId}")
        );
        // Runs for every AuthnRequest that is built, but changes it only when the registration id
        // is "default" and the SAML request flag in the security configuration is on. Otherwise
        // the request keeps the issuer the resolver already set.
        resolver.setAuthnRequestCustomizer(authnRequestContext -> {
            if ("default".equals(authnRequestContext.getRelyingPartyRegistration().getRegistrationId()) &&
                    isUseArtifactoryRequest(configurationServicePool.getInternalConfigurationService())
            ) {
                AuthnRequest authnRequest = authnRequestContext.getAuthnRequest();

                // The builder comes from OpenSAML's global registry, so OpenSAML must be
                // initialised before the first request. The cast relies on the registry returning
                // the standard Issuer builder for that element name.
                XMLObjectProviderRegistry registry = ConfigurationService.get(XMLObjectProviderRegistry.class);
                org.opensaml.saml.saml2.core.impl.IssuerBuilder issuerBuilder =
                        (org.opensaml.saml.saml2.core.impl.IssuerBuilder)
                        registry
                                .getBuilderFactory()
                                .getBuilder(
                                        org.opensaml.saml.saml2.core.Issuer.DEFAULT_ELEMENT_NAME
                                );

                org.opensaml.saml.saml2.core.Issuer iss = issuerBuilder.buildObject();
                // The issuer value is the asserting party's entity ID, not the relying party's, so
                // with the flag on the request names the identity provider's own entity ID as its
                // issuer.
                iss.setValue(
                        authnRequestContext.getRelyingPartyRegistration()
                                .getAssertingPartyMetadata()
                                .getEntityId()
                );
                authnRequest.setIssuer(iss);
            }
        });

        return resolver;
    }

    @Bean
    public Saml2AuthenticationTokenConverter saml2AuthenticationTokenConverter(
            RelyingPartyRegistrationResolver relyingPartyRegistrationResolver,
            Saml2SessionAuthenticationRequestRepository authenticationRequestRepository) {
        // The request repository lets the converter attach the stored AuthnRequest to the token.
        // The response validator needs that request to check InResponseTo.
        Saml2AuthenticationTokenConverter converter = new Saml2AuthenticationTokenConverter(relyingPartyRegistrationResolver);
        converter.setAuthenticationRequestRepository(authenticationRequestRepository);
        return converter;
    }

    @Bean
    public LogoutFilter saml2LogoutFilter(
            SamlLogoutSuccessHandler samlLogoutSuccessHandler
    ) {
        // On logout the handlers run in order: the security context is cleared first, then a
        // logout success event is published, and only then does the SAML success handler take over
        // the response.
        LogoutFilter filter = new LogoutFilter(
                samlLogoutSuccessHandler,
                new SecurityContextLogoutHandler(),
                new LogoutSuccessEventPublishingLogoutHandler());
        RequestMatcher logout = PathPatternRequestMatcher.withDefaults()
                .matcher(HttpMethod.GET, "/api/ui/saml/logout/{registrationId}");
        // A request is treated as a logout only if it is a GET on the logout path and carries a
        // sessionIndex parameter. Any other request passes through this filter untouched, even on
        // the same path.
        RequestMatcher saml2 = request -> Objects.nonNull(request.getParameter("sessionIndex"));
        filter.setLogoutRequestMatcher(new AndRequestMatcher(logout, saml2));
        return filter;
    }

    private Converter<OpenSaml5AuthenticationProvider.ResponseToken, Saml2ResponseValidatorResult>
    createResponseValidator(ArtifactoryCustomUrlService artifactoryCustomUrlService) {
        // Spring's default response checks run first for every registration, and only "default"
        // gets the extra handling below.
        return (responseToken) -> {
            Saml2ResponseValidatorResult result =
                    OpenSaml5AuthenticationProvider.ResponseValidator.withDefaults().convert(responseToken);

            String registrationId = responseToken.getToken().getRelyingPartyRegistration().getRegistrationId();
            if (!"default".equals(registrationId)) {
                return result;
            }

            // This must run before the destination check. A failed InResponseTo check throws here,
            // so it can never be excused as a lone destination mismatch.
            validateInResponseTo(result);
            String artifactoryUrl = artifactoryCustomUrlService.getCustomBaseUrl()
                    .orElse("http://localhost:8082");
            // A failure is forgiven only if its single error is INVALID_DESTINATION and the
            // response's Destination starts with the base URL. For example, base B and a
            // destination of B plus the old login path give success with a warning. The same
            // mismatch together with any second error returns the original failure.
            if (result.hasErrors() && result.getErrors().size() == 1 &&
                    Iterables.getOnlyElement(result.getErrors())
                            .getErrorCode().equals(Saml2ErrorCodes.INVALID_DESTINATION)
            ) {
                String destination = responseToken.getResponse().getDestination();
                if (StringUtils.hasText(destination) && destination.startsWith(artifactoryUrl)) {
                    log.warn("Using the old Single Sign On URL format is not recommended. " +
                            "Please use this format " +
                            " {JFROG_PLATFORM_URL}/ui/api/v1/auth/saml/loginResponse/{SAML_CONFIGURATION_NAME} ");
                    return Saml2ResponseValidatorResult.success();
                }
            }

            return result;
        };
    }

    /**
     * Reads the flag through the nested security configuration on each call, so toggling it
     * affects the next authentication request.
     */
    private boolean isUseArtifactoryRequest(AccessInternalConfigurationService configurationService) {
        return configurationService.getConfiguration().getSecurity()
                .getAuthentication().getSaml().getRequest().getUseArtifactoryRequest();
    }

    /**
     * Does nothing when there are no errors or none carries the InResponseTo code. Otherwise it
     * logs the library's description at debug level and throws a generic message in its place.
     */
    private void validateInResponseTo(Saml2ResponseValidatorResult result) {
        if (result.hasErrors()) {
            result.getErrors().stream()
                    .filter(error -> error.getErrorCode().equals(Saml2ErrorCodes.INVALID_IN_RESPONSE_TO))
                    .findAny()
                    .ifPresent(saml2Error -> {
                        log.debug(saml2Error.getDescription());
                        throw new InternalAuthenticationServiceException(
                                "Could not find matching saml request"
                        );
                    });
        }
    }

    private Converter<SamlLegacyProvider.AssertionToken, Saml2ResponseValidatorResult>
    createLegacyAssertionValidator(ArtifactoryCustomUrlService artifactoryCustomUrlService) {
        // A new compatible validator is built for each assertion, so the base URL and context path
        // are read fresh on every login. It widens audiences only, not recipients.
        return (assertionToken) -> SamlLegacyProvider.createCompatibleAssertionValidator(
                params -> enrichValidAudiences(artifactoryCustomUrlService, params)
        ).convert(assertionToken);
    }

    private Converter<OpenSaml5AuthenticationProvider.AssertionToken, Saml2ResponseValidatorResult>
    createAssertionValidator(ArtifactoryCustomUrlService artifactoryCustomUrlService) {
        return (assertionToken) -> {
            // The registration id, the base URL and the registration's entity ID are read once per
            // assertion and captured by the parameter callback below.
            String registrationId = assertionToken.getToken().getRelyingPartyRegistration().getRegistrationId();
            String trustedBaseUrl = artifactoryCustomUrlService.getCustomBaseUrl().orElse("http://localhost:8082");
            String registrationEntityId = assertionToken.getToken().getRelyingPartyRegistration().getEntityId();
            // Allows five minutes of clock skew when checking the assertion's time conditions.
            return OpenSaml5AuthenticationProvider.AssertionValidator.builder()
                    .clockSkew(Duration.ofMinutes(5))
                    .validationContextParameters(params -> {
                        // Starts from the base URL, and adds the registration's entity ID when it
                        // has text and differs from the base URL. For example, base B and entity
                        // ID E give {B, E}, while an entity ID equal to B gives just {B}.
                        Set<String> audiences = new HashSet<>();
                        if (StringUtils.hasText(trustedBaseUrl)) {
                            audiences.add(trustedBaseUrl);
                        }
                        if (StringUtils.hasText(registrationEntityId) && !registrationEntityId.equals(trustedBaseUrl)) {
                            audiences.add(registrationEntityId);
                        }
                        // The set stored here is what enrichValidAudiences reads back and expands.
                        params.put(SAML2AssertionValidationParameters.COND_VALID_AUDIENCES, audiences);

                        // Recipient widening is limited to the default registration, while
                        // audience widening below runs for every registration.
                        if ("default".equals(registrationId)) {
                            log.debug("Enriching valid recipients and audiences for registration id: {}",
                                    registrationId);
                            enrichValidRecipients(artifactoryCustomUrlService, params);
                        }
                        enrichValidAudiences(artifactoryCustomUrlService, params);
                    }).build().convert(assertionToken);
        };
    }

    /**
     * Adds two accepted Recipient URLs to any already present. With base B and context path P,
     * these are B followed by P and the webapp login-response path, and B followed by the UI API
     * login-response path.
     */
    private void enrichValidRecipients(
            ArtifactoryCustomUrlService artifactoryCustomUrlService,
            Map<String, Object> params) {
        Set<String> fromParams = (Set<String>) params.get(
                SAML2AssertionValidationParameters.SC_VALID_RECIPIENTS
        );
        // Copies into a new set so the set already in the map is left unchanged; a missing entry
        // becomes empty.
        Set<String> recipients = new HashSet<>(
                fromParams != null ? fromParams : Collections.emptySet()
        );
        String artifactoryUrl = artifactoryCustomUrlService.getCustomBaseUrl()
                .orElse("http://localhost:8082");
        log.debug("Current recipients: {}; artifactory url: {}", recipients,
                artifactoryUrl);
        String overrideContextPath = artifactoryCustomUrlService.getOverrideContextPath();
        recipients.add(artifactoryUrl + overrideContextPath + "/webapp/saml/loginResponse");
        recipients.add(artifactoryUrl + "/ui/api/v1/auth/saml/loginResponse");
        log.debug("Valid recipients: {}", recipients);
        params.put(SAML2AssertionValidationParameters.SC_VALID_RECIPIENTS, recipients);
    }

    private void enrichValidAudiences(
            ArtifactoryCustomUrlService artifactoryCustomUrlService,
            Map<String, Object> params) {
        // The cast assumes the entry is a set of strings, as createAssertionValidator stores it.
        Set<String> originalAudiences = (Set<String>) params.get(
                SAML2AssertionValidationParameters.COND_VALID_AUDIENCES
        );
        // With no audiences in the params the loop below never runs, so even the base URL variants
        // are not added and the stored set stays empty.
        if (originalAudiences == null) {
            originalAudiences = Collections.emptySet();
        }
        log.debug("Current audiences: {}", originalAudiences);
        Set<String> audiences = new HashSet<>(originalAudiences);
        String artifactoryUrl = artifactoryCustomUrlService
                .getCustomBaseUrl().orElse("http://localhost:8082");
        String overrideContextPath = artifactoryCustomUrlService
                .getOverrideContextPath();

        // Each original audience A adds A/, AP and AP/, and each pass also adds the base URL B as
        // B, B/, BP and BP/. For example, {A} with path P becomes {A, A/, AP, AP/, B, B/, BP,
        // BP/}. The base URL entries repeat on every pass, but the set keeps one copy.
        originalAudiences.forEach(aud -> {
            audiences.add(aud + "/");
            audiences.add(aud + overrideContextPath);
            audiences.add(aud + overrideContextPath + "/");

            audiences.add(artifactoryUrl);
            audiences.add(artifactoryUrl + "/");
            audiences.add(artifactoryUrl + overrideContextPath);
            audiences.add(artifactoryUrl + overrideContextPath + "/");
        });
        log.debug("Valid audiences: {}", audiences);
        // The widened set replaces the original entry, and the assertion's Audience is checked
        // against this set.
        params.put(SAML2AssertionValidationParameters.COND_VALID_AUDIENCES, audiences);
    }
}
