/*
 * Secures the web application with stateless HTTP Basic authentication, checking credentials
 * through the injected user details service and password encoder. It places tracing, request
 * logging and version filters at the front of the security filter chain, and a username filter
 * after Basic authentication, then requires login for the secured API and most system endpoints.
 */
package org.jalrenor.access;

import org.jalrenor.access.filter.RequestLoggingFilter;
import org.jalrenor.access.filter.TracingFilter;
import org.jalrenor.access.filter.UsernameAttributeFilter;
import org.jalrenor.access.filter.VersionFilter;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Bean;
import org.springframework.security.config.annotation.authentication.builders.AuthenticationManagerBuilder;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.config.annotation.web.configuration.EnableWebSecurity;
import org.springframework.security.config.annotation.web.configuration.WebSecurityConfigurerAdapter;
import org.springframework.security.config.http.SessionCreationPolicy;
import org.springframework.security.core.userdetails.UserDetailsService;
import org.springframework.security.crypto.password.PasswordEncoder;
import org.springframework.security.web.authentication.www.BasicAuthenticationFilter;
import org.springframework.security.web.context.request.async.WebAsyncManagerIntegrationFilter;
import org.springframework.security.web.firewall.StrictHttpFirewall;

@EnableWebSecurity
public class SecurityConfiguration extends WebSecurityConfigurerAdapter {
    @Autowired
    private UserDetailsService accessUserDetailsService;
    @Autowired
    private PasswordEncoder passwordEncoder;
    @Autowired
    private RequestLoggingFilter requestLoggingFilter;
    @Autowired
    private VersionFilter versionFilter;
    @Autowired
    private UsernameAttributeFilter usernameAttributeFilter;
    @Autowired
    private TracingFilter tracingFilter;

    @Override
    protected void configure(AuthenticationManagerBuilder auth) throws Exception {
        // Basic credentials are checked by loading the user by name and matching the submitted
        // password against the stored value with the encoder.
        auth.userDetailsService(accessUserDetailsService).passwordEncoder(passwordEncoder);
    }

    @Override
    protected void configure(HttpSecurity http) throws Exception {
        // With the stateless policy no session holds the login, so every protected request must
        // carry its own Basic credentials.
        http.sessionManagement().sessionCreationPolicy(SessionCreationPolicy.STATELESS)
                .and()
                .csrf().disable()
                .addFilterBefore(tracingFilter, WebAsyncManagerIntegrationFilter.class)
                .addFilterAfter(requestLoggingFilter, TracingFilter.class)
                .addFilterAfter(versionFilter, RequestLoggingFilter.class)
                .addFilterAfter(usernameAttributeFilter, BasicAuthenticationFilter.class)
                .authorizeRequests()
                    .antMatchers("/api/secured/**").authenticated()
                    .antMatchers("/system/monitor/health").permitAll()
                    .antMatchers("/system/info").permitAll()
                    .antMatchers("/system/**").authenticated()
                    .and().httpBasic();
    }

    @Bean
    public StrictHttpFirewall httpFirewall() {
        StrictHttpFirewall firewall = new StrictHttpFirewall();
        // Relaxes only the default rejection of an encoded percent in URLs.
        firewall.setAllowUrlEncodedPercent(true);
        return firewall;
    }
}
