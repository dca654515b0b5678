/*
 * Gives the integration tests a shared base with the Spring context, a JdbcTemplate on the same
 * data source for direct setup and checks, and a mocked FacesContext installed before each test.
 * Subclasses log a diner in through the real user details service, call the code under test, and
 * then read tables or the last faces message. After each test the per-thread security context and
 * current FacesContext are cleared.
 */
package cz.tortalin.zw.icant;

import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.atLeastOnce;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import cz.tortalin.zw.icant.auth.CanteenUser;
import cz.tortalin.zw.icant.auth.CanteenUserDetails;

import java.time.DayOfWeek;
import java.time.LocalDate;

import javax.faces.application.FacesMessage;
import javax.faces.component.UIViewRoot;
import javax.faces.context.FacesContext;
import javax.sql.DataSource;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.mockito.ArgumentCaptor;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.core.userdetails.UserDetailsService;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.junit4.SpringRunner;
import org.springframework.test.context.web.WebAppConfiguration;
import org.springframework.transaction.annotation.Transactional;

/**
 * Runs a test in the application context as applicationContext.xml joins it, on the test database
 * with the sample data; every test is rolled back.
 */
@RunWith(SpringRunner.class)
@WebAppConfiguration
@ContextConfiguration("file:src/main/webapp/WEB-INF/applicationContext.xml")
@Transactional
public abstract class ContextTest {

    @Autowired
    protected UserDetailsService canteenUserDetailsService;

    protected JdbcTemplate jdbc;

    protected FacesContext faces;

    @Autowired
    public void setDataSource(DataSource dataSource) {
        jdbc = new JdbcTemplate(dataSource);
    }

    /** A FacesContext whose messages the test can check. */
    @Before
    public void setUpFaces() {
        faces = mock(FacesContext.class);
        // This stub makes a getViewRoot call return a view root instead of the mock's default
        // null.
        when(faces.getViewRoot()).thenReturn(mock(UIViewRoot.class));
        CurrentFaces.set(faces);
    }

    @After
    public void tearDown() {
        // Both values are held per thread, so leaving them in place would let one test's login or
        // faces context leak into the next test.
        SecurityContextHolder.clearContext();
        CurrentFaces.set(null);
    }

    /** The summary of the last message an action showed. */
    protected String lastMessage() {
        ArgumentCaptor<FacesMessage> captor = ArgumentCaptor.forClass(FacesMessage.class);
        verify(faces, atLeastOnce()).addMessage(any(), captor.capture());
        // getValue returns the last captured message, so when two messages were shown this reads
        // the second. verify fails the test if no message was added.
        return captor.getValue().getSummary();
    }

    protected int count(String sql, Object... args) {
        return jdbc.queryForObject(sql, Integer.class, args);
    }

    /** Logs the diner in, as the login does, and returns the session's user. */
    protected CanteenUser login(String evc) {
        CanteenUserDetails details = (CanteenUserDetails) canteenUserDetailsService.loadUserByUsername(evc);
        SecurityContextHolder.getContext().setAuthentication(new UsernamePasswordAuthenticationToken(details, null, details.getAuthorities()));
        return details.getUser();
    }

    /** The n-th weekday after today (the sample menus are on weekdays). */
    protected static String weekday(int n) {
        LocalDate day = LocalDate.now();
        // Saturdays and Sundays are skipped without counting them: from a Friday, weekday(1) is
        // the Monday three days later, and weekday(0) is today even at a weekend.
        while (n > 0) {
            day = day.plusDays(1);
            if (day.getDayOfWeek() != DayOfWeek.SATURDAY && day.getDayOfWeek() != DayOfWeek.SUNDAY) {
                n--;
            }
        }
        return day.toString();
    }

    /**
     * FacesContext.setCurrentInstance is protected, so this abstract subclass exists only to reach
     * it from the tests.
     */
    private abstract static class CurrentFaces extends FacesContext {
        static void set(FacesContext context) {
            setCurrentInstance(context);
        }
    }
}
