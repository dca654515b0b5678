/*
 * Sends mock requests through the real Spring Security filter chain to check form login, the
 * flag-controlled CAS and KeyShield header sign-ins, and switching an admin into a diner and back.
 * A lambda at the end of the chain records which authentication reached the application, and the
 * security context saved in the session shows who ended up logged in. Tests that need a provider
 * turned on build a fresh CustomAuthenticationManager from the five provider beans and install it
 * on one filter. They always put the shared manager back afterwards.
 */
package cz.tortalin.zw.icant.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import cz.tortalin.zw.icant.ContextTest;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import javax.servlet.Filter;
import javax.servlet.FilterChain;

import org.jasig.cas.client.validation.AssertionImpl;
import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.security.authentication.AuthenticationManager;
import org.springframework.security.authentication.AuthenticationProvider;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.authentication.dao.DaoAuthenticationProvider;
import org.springframework.security.cas.authentication.CasAuthenticationProvider;
import org.springframework.security.cas.web.CasAuthenticationFilter;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.core.context.SecurityContextImpl;
import org.springframework.security.web.authentication.preauth.PreAuthenticatedAuthenticationProvider;
import org.springframework.security.web.authentication.preauth.RequestHeaderAuthenticationFilter;
import org.springframework.security.web.context.HttpSessionSecurityContextRepository;
import org.springframework.security.web.csrf.DefaultCsrfToken;
import org.springframework.security.web.csrf.HttpSessionCsrfTokenRepository;
import org.springframework.test.util.ReflectionTestUtils;

/** Login, the sign-in providers and switching into a diner, through the security filter chain. */
public class SecurityTest extends ContextTest {

    @Autowired
    private ApplicationContext context;

    @Autowired
    private CustomAuthenticationManager authenticationManager;

    @Autowired
    private Filter springSecurityFilterChain;

    /**
     * This is injected rather than created, so the impersonation test works on the request that
     * the web test context exposes as current.
     */
    @Autowired
    private MockHttpServletRequest currentRequest;

    private Authentication reached;

    /**
     * Acts as the application behind the filters: it records the authentication in force when a
     * request gets through, and stays null when the chain stops the request first.
     */
    private final FilterChain application = (request, response) -> reached = SecurityContextHolder.getContext().getAuthentication();

    /** A POST with a valid CSRF token; logged in as the diner if one is given. */
    private MockHttpServletRequest post(MockHttpServletRequest request, String uri, String evc) {
        request.setMethod("POST");
        request.setRequestURI(uri);
        request.setServletPath(uri);
        MockHttpSession session = new MockHttpSession();
        // The CSRF filter compares the _csrf parameter with this session token, and both carry t,
        // so the POST passes the check.
        session.setAttribute(HttpSessionCsrfTokenRepository.class.getName() + ".CSRF_TOKEN", new DefaultCsrfToken("X-CSRF-TOKEN", "_csrf", "t"));
        if (evc != null) {
            login(evc);
            // The login is copied into the session, where the security context repository loads
            // it, and then the thread is cleared. This way the chain must restore the diner from
            // the session, as on a real request.
            session.setAttribute(HttpSessionSecurityContextRepository.SPRING_SECURITY_CONTEXT_KEY, new SecurityContextImpl(SecurityContextHolder.getContext().getAuthentication()));
            SecurityContextHolder.clearContext();
        }
        request.setSession(session);
        request.setParameter("_csrf", "t");
        return request;
    }

    private List<AuthenticationProvider> providers() {
        List<AuthenticationProvider> providers = new ArrayList<>();
        // Every provider bean is handed over, and the manager's flags, not this list, decide which
        // providers stay active.
        for (String name : new String[] {"daoAuthenticationProvider", "casAuthenticationProvider", "ldapAuthenticationProvider",
                "adAuthenticationProvider", "keyshieldAuthenticationProvider"}) {
            providers.add(context.getBean(name, AuthenticationProvider.class));
        }
        return providers;
    }

    private MockHttpServletResponse run(MockHttpServletRequest request) throws Exception {
        MockHttpServletResponse response = new MockHttpServletResponse();
        springSecurityFilterChain.doFilter(request, response, application);
        return response;
    }

    /** Runs the request with the filter's manager keeping the providers that the flags turn on. */
    private void runWith(Consumer<AuthenticationManager> filter, Consumer<CustomAuthenticationManager> flags, MockHttpServletRequest request) throws Exception {
        // The flags are applied before afterPropertiesSet, which is also the order the provider
        // test uses before it reads the provider list.
        CustomAuthenticationManager manager = new CustomAuthenticationManager(providers());
        flags.accept(manager);
        manager.afterPropertiesSet();
        filter.accept(manager);
        try {
            run(request);
        } finally {
            // The shared manager is always reinstalled, so a failed run cannot leave the filter
            // using this test's providers for later tests in the same context.
            filter.accept(authenticationManager);
        }
    }

    private CanteenUserDetails principal(MockHttpServletRequest request) {
        // Reads who ended up logged in from the context the chain saved in the session. This
        // throws when no context was saved.
        return (CanteenUserDetails) ((SecurityContextImpl) request.getSession().getAttribute(
                HttpSessionSecurityContextRepository.SPRING_SECURITY_CONTEXT_KEY)).getAuthentication().getPrincipal();
    }

    @Test
    public void dinerLogsInAndAWrongPasswordIsRefused() throws Exception {
        MockHttpServletRequest request = post(new MockHttpServletRequest(), "/login", null);
        request.setParameter("username", "1001");
        request.setParameter("password", "heslo");
        // A successful form login redirects to the main page. The value 500.0 is diner 1001's
        // credit, loaded into the session user at login.
        assertEquals("/faces/main.jsp", run(request).getRedirectedUrl());
        assertEquals(500.0, principal(request).getUser().getZustatekKreditu(), 0.001);
        assertEquals(Boolean.TRUE, principal(request).getUser().getNotifications().get("noOrdersMailing"));
        request = post(new MockHttpServletRequest(), "/login", null);
        request.setParameter("username", "1001");
        request.setParameter("password", "spatne");
        assertEquals("/login?error", run(request).getRedirectedUrl());
    }

    @Test
    public void providersFollowTheirFlags() {
        // With no flags set, the shared manager keeps only the DAO provider. Turning on CAS and
        // KeyShield gives three providers in all.
        assertEquals(1, authenticationManager.getProviders().size());
        assertTrue(authenticationManager.getProviders().get(0) instanceof DaoAuthenticationProvider);
        CustomAuthenticationManager manager = new CustomAuthenticationManager(providers());
        manager.setCasEnabled(true);
        manager.setKeyshieldSsoEnabled(true);
        manager.afterPropertiesSet();
        List<AuthenticationProvider> providers = manager.getProviders();
        assertEquals(3, providers.size());
        assertTrue(providers.stream().anyMatch(p -> p instanceof CasAuthenticationProvider));
        // The third provider kept, alongside the DAO and CAS providers, is a pre-authenticated
        // one.
        assertTrue(providers.stream().anyMatch(p -> p instanceof PreAuthenticatedAuthenticationProvider));
    }

    @Test
    public void keyShieldHeaderLogsInOnlyWithItsFlag() throws Exception {
        MockHttpServletRequest request = new MockHttpServletRequest("GET", "/faces/main.jsp");
        request.setServletPath("/faces/main.jsp");
        request.addHeader("X-KeyShield-User", "1001");
        run(request);
        // reached stays null, so without the flag the header alone logged no one in.
        assertNull(reached);
        runWith(context.getBean(RequestHeaderAuthenticationFilter.class)::setAuthenticationManager, m -> m.setKeyshieldSsoEnabled(true), request);
        CanteenUser user = ((CanteenUserDetails) reached.getPrincipal()).getUser();
        assertEquals("Jan", user.getFirstName());
        assertEquals(Boolean.TRUE, user.getNotifications().get("noOrdersMailing"));
    }

    @Test
    public void casTicketSignsInOnlyWithItsFlag() throws Exception {
        MockHttpServletRequest request = new MockHttpServletRequest("GET", "/login/cas");
        request.setServletPath("/login/cas");
        request.setParameter("ticket", "ST-1");
        // With CAS off, the ticket is not accepted and the chain answers 401.
        assertEquals(401, run(request).getStatus());
        CasAuthenticationProvider cas = context.getBean(CasAuthenticationProvider.class);
        Object validator = ReflectionTestUtils.getField(cas, "ticketValidator");
        // The validator is replaced by one that accepts ST-1 as diner 1001, so no CAS server is
        // needed. The original validator is read by reflection first and put back in the finally
        // block.
        cas.setTicketValidator((ticket, service) -> new AssertionImpl(ticket.equals("ST-1") ? "1001" : "?"));
        try {
            runWith(context.getBean(CasAuthenticationFilter.class)::setAuthenticationManager, m -> m.setCasEnabled(true), request);
        } finally {
            ReflectionTestUtils.setField(cas, "ticketValidator", validator);
        }
        assertEquals(500.0, principal(request).getUser().getZustatekKreditu(), 0.001);
        assertEquals(Boolean.TRUE, principal(request).getUser().getNotifications().get("noOrdersMailing"));
    }

    @Test
    public void adminSwitchesIntoADiner() throws Exception {
        // Logs in as 9001, the account allowed to switch, and names 1002 in username as the
        // target.
        MockHttpServletRequest request = post(currentRequest, "/login/impersonate", "9001");
        request.setParameter("username", "1002");
        // Only the first address in the forwarded chain is recorded in the audit text checked
        // below.
        request.addHeader("X-Forwarded-For", "10.1.2.3, 127.0.0.1");
        assertEquals("/faces/main.jsp", run(request).getRedirectedUrl());
        assertEquals("Eva", principal(request).getUser().getFirstName());
        assertEquals(50.0, principal(request).getUser().getZustatekKreditu(), 0.001);
        // The switch writes an audit row of type 1 for the target diner 2, holding the client
        // address.
        assertEquals("10.1.2.3", jdbc.queryForObject("SELECT text FROM ic_audit WHERE stravnik_id = 2 AND type_id = 1", String.class));
        MockHttpServletRequest back = new MockHttpServletRequest("POST", "/logout/impersonate");
        back.setServletPath("/logout/impersonate");
        back.setSession(request.getSession());
        back.setParameter("_csrf", "t");
        // Leaving the switch in the same session restores the admin, Petr, and redirects to the
        // main page again.
        assertEquals("/faces/main.jsp", run(back).getRedirectedUrl());
        assertEquals("Petr", principal(back).getUser().getFirstName());
    }

    @Test
    public void dinerCannotSwitch() throws Exception {
        MockHttpServletRequest request = post(new MockHttpServletRequest(), "/login/impersonate", "1001");
        request.setParameter("username", "1002");
        // A plain diner is refused with 403, and no audit row is written for the attempt.
        assertEquals(403, run(request).getStatus());
        assertEquals(0, count("SELECT COUNT(*) FROM ic_audit"));
    }
}
