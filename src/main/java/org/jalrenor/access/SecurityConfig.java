/*
 * Configures Spring Security for the application. One top-level authentication manager is built
 * from every AuthenticationProvider bean, with a publisher that turns failures into events. A
 * stateless filter chain then runs the remember-me, token, SSO, anonymous, lock-check, login and
 * Crowd filters in a fixed sequence before path rules decide access. Unauthenticated hits on
 * protected paths go to an entry point that answers XMLHttpRequest callers with a bare 401 and
 * hands every other request to the access entry point. The firewall, the remember-me provider and
 * disabled servlet registrations for the custom filter beans are defined here too, so those
 * filters run only inside the chain.
 */
package org.jalrenor.access;

import jakarta.annotation.Nonnull;
import jakarta.servlet.Filter;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import lombok.extern.slf4j.Slf4j;

import org.jalrenor.access.filter.AccessAnonymousAuthenticationFilter;
import org.jalrenor.access.filter.AccessRememberMeFilter;
import org.jalrenor.access.filter.AwsTokenAuthenticationFilter;
import org.jalrenor.access.filter.CrowdAuthenticationFilter;
import org.jalrenor.access.filter.HttpSsoAuthenticationFilter;
import org.jalrenor.access.filter.LockedUserTemporaryFilter;
import org.jalrenor.access.filter.LoginAuthenticationFilter;
import org.jalrenor.access.filter.LoginWebAuthenticationDetailsSource;
import org.jalrenor.access.filter.UsernameAttributeFilter;
import org.jalrenor.access.rest.AccessBasicAuthenticationEntryPoint;
import org.jalrenor.access.server.security.authentication.ldap.LdapManagerAuthenticationServiceException;
import org.jalrenor.access.server.service.auth.AnonymousUserHolder;
import org.jalrenor.access.server.service.auth.event.AuthenticationFailureInvitedEvent;
import org.jalrenor.access.server.service.auth.event.AuthenticationFailureUiBlockedEvent;
import org.jalrenor.access.server.service.auth.exception.InvitedException;
import org.jalrenor.access.server.service.auth.exception.MultiFactorEnabledException;
import org.jalrenor.access.server.service.auth.exception.PasswordPolicyException;
import org.jalrenor.access.server.service.auth.exception.UiBlockedException;
import org.springframework.boot.web.servlet.FilterRegistrationBean;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Primary;
import org.springframework.core.annotation.Order;
import org.springframework.http.HttpStatus;
import org.springframework.security.authentication.AuthenticationManager;
import org.springframework.security.authentication.AuthenticationProvider;
import org.springframework.security.authentication.DefaultAuthenticationEventPublisher;
import org.springframework.security.authentication.RememberMeAuthenticationProvider;
import org.springframework.security.authentication.event.AuthenticationFailureBadCredentialsEvent;
import org.springframework.security.authentication.event.AuthenticationFailureServiceExceptionEvent;
import org.springframework.security.config.annotation.authentication.builders.AuthenticationManagerBuilder;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.config.annotation.web.configuration.EnableWebSecurity;
import org.springframework.security.config.annotation.web.configurers.AbstractHttpConfigurer;
import org.springframework.security.config.http.SessionCreationPolicy;
import org.springframework.security.core.authority.AuthorityUtils;
import org.springframework.security.web.AuthenticationEntryPoint;
import org.springframework.security.web.SecurityFilterChain;
import org.springframework.security.web.authentication.AnonymousAuthenticationFilter;
import org.springframework.security.web.authentication.DelegatingAuthenticationEntryPoint;
import org.springframework.security.web.authentication.HttpStatusEntryPoint;
import org.springframework.security.web.authentication.rememberme.RememberMeAuthenticationFilter;
import org.springframework.security.web.firewall.StrictHttpFirewall;
import org.springframework.security.web.header.writers.XXssProtectionHeaderWriter;
import org.springframework.security.web.util.matcher.RequestHeaderRequestMatcher;
import org.springframework.security.web.util.matcher.RequestMatcher;

/**
 * Define Security filters and rules.
 */
@Slf4j
@Configuration
@EnableWebSecurity
public class SecurityConfig {
    /**
     * Evaluates to -2147483646, one above -Integer.MAX_VALUE. Lower order values sort earlier
     * among SecurityFilterChain beans, so this chain sits close to the front.
     */
    public static final int CHAIN_ORDER = -Integer.MAX_VALUE + 1;

    /**
     * Creates the authentication manager for the security chain.
     *
     * <p>This manager builds upon the shared builder from {@code httpSecurity}. It does not set a parent,
     * making it the top-level manager.
     *
     * @param httpSecurity          the shared {@link HttpSecurity} instance
     * @param authenticationProvider the list of authentication providers to register
     * @param applicationEventPublisher the event publisher for authentication success/failure
     * @return the configured {@link AuthenticationManager}
     */
    @Bean
    @Primary
    public AuthenticationManager authenticationManager(HttpSecurity httpSecurity,
                                                       List<AuthenticationProvider> authenticationProvider,
                                                       ApplicationEventPublisher applicationEventPublisher) throws Exception {
        // Maps exception classes to failure events. The mappings below are looked up by the
        // exception's exact class, so a subclass of a listed exception gets no event from them.
        // Map.of fails at startup if a key appears twice.
        DefaultAuthenticationEventPublisher eventPublisher = new DefaultAuthenticationEventPublisher(applicationEventPublisher);

        // Custom mapping for application-specific exception types.
        // Determines which Spring event should be sent for certain exceptions.
        eventPublisher.setAdditionalExceptionMappings(Map.of(
                InvitedException.class, AuthenticationFailureInvitedEvent.class,
                UiBlockedException.class, AuthenticationFailureUiBlockedEvent.class,
                PasswordPolicyException.class, AuthenticationFailureBadCredentialsEvent.class,
                MultiFactorEnabledException.class, AuthenticationFailureBadCredentialsEvent.class,
                LdapManagerAuthenticationServiceException.class, AuthenticationFailureServiceExceptionEvent.class
        ));

        // Use the shared AuthenticationManagerBuilder from httpSecurity without a parent,
        // so this becomes the top-level authentication manager with all of our custom providers.
        AuthenticationManagerBuilder authenticationBuilder = httpSecurity
                .getSharedObject(AuthenticationManagerBuilder.class)
                .authenticationEventPublisher(eventPublisher)
                .parentAuthenticationManager(null);

        // Spring fills the list with every AuthenticationProvider bean, including the remember-me
        // provider defined below. The resulting manager tries them in list order until one returns
        // a result.
        authenticationProvider.forEach(authenticationBuilder::authenticationProvider);
        // A security builder can be built only once, so this call finalizes the shared builder
        // taken from httpSecurity.
        return authenticationBuilder.build();
    }

    /**
     * Builds the single ordered chain: stateless sessions, no CSRF, a custom anonymous principal,
     * explicit context saving, the custom filters in a fixed order and path-based authorization.
     */
    @Bean
    @Order(CHAIN_ORDER)
    public SecurityFilterChain filterChain(HttpSecurity http,
                                           HttpSsoAuthenticationFilter httpSsoAuthenticationFilter,
                                           AwsTokenAuthenticationFilter awsTokenAuthenticationFilter,
                                           RememberMeAuthenticationFilter rememberMeAuthenticationFilter,
                                           AccessAnonymousAuthenticationFilter accessAnonymousAuthenticationFilter,
                                           LockedUserTemporaryFilter lockedUserTemporaryFilter,
                                           LoginAuthenticationFilter loginAuthenticationFilter,
                                           CrowdAuthenticationFilter crowdAuthenticationFilter,
                                           AuthenticationEntryPoint authenticationEntryPoint,
                                           AnonymousUserHolder anonymousUserHolder) throws Exception {
        // A fresh random key on each startup. It is passed to both the anonymous configurer and
        // the anonymous filter, because anonymous tokens are accepted only when they carry the
        // same key.
        String anonymousUserKey = UUID.randomUUID().toString();
        // A login that asks for it gets a remember-me cookie from the services that read it later.
        loginAuthenticationFilter.setRememberMeServices(rememberMeAuthenticationFilter.getRememberMeServices());

        // Each addFilterBefore or addFilterAfter anchors on a class that must already be in the
        // chain, so the calls must keep this order. The resulting sequence is remember-me, AWS
        // token, HTTP SSO, access anonymous, locked user, login, Crowd, then the username
        // attribute filter. The path rules are checked top to bottom and the first match wins. For
        // example, /system/monitor/health is public, /system/monitor/other needs authentication
        // and /other is public. With requireExplicitSave, the security context is stored only
        // where code saves it itself.
        http
                .sessionManagement(sessionManagement -> sessionManagement.sessionCreationPolicy(SessionCreationPolicy.STATELESS))
                .csrf(AbstractHttpConfigurer::disable)
                .anonymous(anonymous -> anonymous
                        .key(anonymousUserKey)
                        .principal(anonymousUserHolder.getAnonymousUser())
                        .authenticationFilter(anonymousAuthenticationFilter(anonymousUserHolder, anonymousUserKey))
                )
                .securityContext(securityContext -> securityContext.requireExplicitSave(true))
                .headers(headers -> headers.xssProtection(xXssConfig -> xXssConfig.headerValue(XXssProtectionHeaderWriter.HeaderValue.ENABLED_MODE_BLOCK)))

                .addFilter(loginAuthenticationFilter)
                .addFilterAfter(crowdAuthenticationFilter, LoginAuthenticationFilter.class)
                .addFilterAfter(new UsernameAttributeFilter(), CrowdAuthenticationFilter.class)
                .addFilterBefore(lockedUserTemporaryFilter, LoginAuthenticationFilter.class)
                .addFilterBefore(accessAnonymousAuthenticationFilter, LockedUserTemporaryFilter.class)
                .addFilterBefore(httpSsoAuthenticationFilter, AccessAnonymousAuthenticationFilter.class)
                .addFilterBefore(awsTokenAuthenticationFilter, HttpSsoAuthenticationFilter.class)
                .addFilterBefore(rememberMeAuthenticationFilter, AwsTokenAuthenticationFilter.class)

                .authorizeHttpRequests(authorize -> authorize
                        // system/info and health are public
                        .requestMatchers("/system/info", "/system/monitor/health").permitAll()
                        .requestMatchers("/api/secured/**", "/system/**").authenticated()
                        .anyRequest().permitAll()
                )
                .exceptionHandling(exception -> exception.authenticationEntryPoint(authenticationEntryPoint));
        // The entry point configured above runs when an unauthenticated request reaches a rule
        // that requires authentication.
        return http.build();
    }


    /**
     * Creates the standard anonymous filter with the same key and principal as the configurer and
     * a single ROLE_ANONYMOUS authority. Changing either value here without the matching
     * configurer value makes the anonymous tokens disagree.
     */
    @Nonnull
    private AnonymousAuthenticationFilter anonymousAuthenticationFilter(AnonymousUserHolder anonymousUserHolder, String anonymousUserKey) {
        AnonymousAuthenticationFilter anonymousAuthenticationFilter =
                new AnonymousAuthenticationFilter(
                        anonymousUserKey,
                        anonymousUserHolder.getAnonymousUser(),
                        AuthorityUtils.createAuthorityList("ROLE_ANONYMOUS")
                );
        // Replaces the default details source, so anonymous tokens carry the login-specific
        // request details.
        anonymousAuthenticationFilter.setAuthenticationDetailsSource(new LoginWebAuthenticationDetailsSource());
        return anonymousAuthenticationFilter;
    }

    /**
     * Configures the security Firewall to allow URL-encoded percent signs in URLs.
     */
    @Bean
    public StrictHttpFirewall httpFirewall() {
        StrictHttpFirewall firewall = new StrictHttpFirewall();
        // Lets an encoded percent sign (%25) through. The firewall's other strict checks remain at
        // their defaults.
        firewall.setAllowUrlEncodedPercent(true);
        return firewall;
    }

    /**
     * Configures the default authentication entry point for security exceptions.
     *
     * <p>This strategy distinguishes between request types:
     * <ul>
     *   <li><b>AJAX Requests</b>: Requests with the {@code X-Requested-With: XMLHttpRequest}
     *       header receive a plain HTTP 401 status.
     *   <li><b>Standard Requests</b>: All other requests are
     *       handled by the provided {@code accessAuthenticationEntryPoint}.
     * </ul>
     */
    @Bean
    @Primary
    public AuthenticationEntryPoint authenticationEntryPoint(AccessBasicAuthenticationEntryPoint accessAuthenticationEntryPoint) {
        // The insertion order matters: the delegating entry point tries the matchers in order, and
        // the first match handles the request.
        LinkedHashMap<RequestMatcher, AuthenticationEntryPoint> map = new LinkedHashMap<>();
        // Matches only the exact header value XMLHttpRequest. Such requests get a 401 status with
        // no redirect or challenge body.
        map.put(new RequestHeaderRequestMatcher("X-Requested-With", "XMLHttpRequest"), new HttpStatusEntryPoint(HttpStatus.UNAUTHORIZED));
        DelegatingAuthenticationEntryPoint authenticationEntryPoint = new DelegatingAuthenticationEntryPoint(map);
        // A request that matches no entry, such as a plain browser request without the header,
        // goes to the access entry point.
        authenticationEntryPoint.setDefaultEntryPoint(accessAuthenticationEntryPoint);
        return authenticationEntryPoint;
    }

    @Bean
    public RememberMeAuthenticationProvider rememberMeAuthenticationProvider() {
        // Accepts a remember-me token only when its key hash equals the hash of this key. The
        // services that create the tokens must therefore use the same key.
        return new RememberMeAuthenticationProvider("jfac");
    }

    //===================================================================================
    //===               F I L T E R   R E G I S T R A T I O N                        ====
    //===================================================================================

    /**
     * These filters are added to the security chain manually, so their automatic registration
     * with the servlet container is disabled here.
     */

    @Bean
    public FilterRegistrationBean<AccessRememberMeFilter> disableRememberMeAutoRegistration(AccessRememberMeFilter filter) {
        // Spring Boot registers every Filter bean with the servlet container by default. Without
        // this, the filter would run there and again inside the security chain.
        return disableAutoRegistration(filter);
    }

    @Bean
    public FilterRegistrationBean<AwsTokenAuthenticationFilter> disableAwsFilterAutoRegistration(AwsTokenAuthenticationFilter filter) {
        // Same reason as for the remember-me filter: the AWS token filter runs only at its place
        // in the chain.
        return disableAutoRegistration(filter);
    }

    @Bean
    public FilterRegistrationBean<HttpSsoAuthenticationFilter> disableHttpSsoFilterAutoRegistration(HttpSsoAuthenticationFilter filter) {
        // Keeps the HTTP SSO filter out of the container, so it runs once, before the anonymous
        // filter in the chain.
        return disableAutoRegistration(filter);
    }

    @Bean
    public FilterRegistrationBean<AccessAnonymousAuthenticationFilter> disableAnonFilterAutoRegistration(AccessAnonymousAuthenticationFilter filter) {
        // Keeps the access anonymous filter from running outside the chain, ahead of the
        // authentication filters it follows there.
        return disableAutoRegistration(filter);
    }

    @Bean
    public FilterRegistrationBean<LockedUserTemporaryFilter> disableLockedUserFilterAutoRegistration(LockedUserTemporaryFilter filter) {
        // Keeps the locked-user check at its place in the chain, just before the login filter.
        return disableAutoRegistration(filter);
    }

    @Bean
    public FilterRegistrationBean<LoginAuthenticationFilter> disableLoginFilterAutoRegistration(LoginAuthenticationFilter filter) {
        // Keeps the login filter from running a second time outside the chain.
        return disableAutoRegistration(filter);
    }

    @Bean
    public FilterRegistrationBean<CrowdAuthenticationFilter> disableCrowdFilterAutoRegistration(CrowdAuthenticationFilter filter) {
        // Keeps the Crowd filter from running outside the chain. UsernameAttributeFilter needs no
        // such bean, because the chain creates it with new and it is never a bean.
        return disableAutoRegistration(filter);
    }

    /**
     * Helper method to disable auto-registration for a given servlet filter bean.
     *
     * @param filter the {@link Filter} to disable
     * @param <T>    the type of the filter
     * @return a disabled {@link FilterRegistrationBean}
     */
    private static <T extends Filter> FilterRegistrationBean<T> disableAutoRegistration(T filter) {
        FilterRegistrationBean<T> registration = new FilterRegistrationBean<>(filter);
        // A disabled registration stops the container from mapping this filter. The filter object
        // itself stays a bean and is still used in the security chain.
        registration.setEnabled(false);
        return registration;
    }
}
