/*
 * Renders the month and week calendar tags to HTML for a logged-in diner and checks the CSS
 * classes of the day cells and the navigation links. Before each test a web application context is
 * registered with ContextLoader, and the faces context is given a mocked ExternalContext. render
 * gives the tag a new MockPageContext over the request, runs its start and end, flushes the page
 * writer and returns what reached the response. The days come from weekday() and today, because
 * the tests read the committed sample data.
 */
package cz.tortalin.zw.icant.tag;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import cz.tortalin.zw.icant.ContextTest;
import cz.tortalin.zw.icant.db.CanteenSetting;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.time.temporal.TemporalAdjusters;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.faces.context.ExternalContext;
import javax.servlet.jsp.tagext.TagSupport;

import org.junit.Before;
import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockPageContext;
import org.springframework.mock.web.MockServletContext;
import org.springframework.web.context.ContextLoader;
import org.springframework.web.context.WebApplicationContext;

/** The month and week calendars; they read the committed sample data. */
public class CalendarTagTest extends ContextTest {

    @Autowired
    private WebApplicationContext context;

    @Autowired
    private CanteenSetting globalSetting;

    /** The first weekday after today: diner 2 has a lunch then, diner 1 has nothing. */
    private final LocalDate ordered = LocalDate.parse(weekday(1));

    @Before
    public void startApplication() {
        // ContextLoader keeps the current context after a test ends, so the context is registered
        // only once.
        if (ContextLoader.getCurrentWebApplicationContext() == null) {
            new ContextLoader(context).initWebApplicationContext(new MockServletContext());
        }
        when(faces.getExternalContext()).thenReturn(mock(ExternalContext.class));
    }

    private String render(TagSupport tag, MockHttpServletRequest request) throws Exception {
        MockHttpServletResponse response = new MockHttpServletResponse();
        MockPageContext page = new MockPageContext(new MockServletContext(), request, response);
        tag.setPageContext(page);
        tag.doStartTag();
        tag.doEndTag();
        // The page writer buffers its output, so it must be flushed before the response holds the
        // HTML.
        page.getOut().flush();
        return response.getContentAsString();
    }

    private static String weekCell(LocalDate day) {
        // The week view writes a day as day, month and year separated by '. ', with no zero
        // padding.
        return "<div>" + day.getDayOfMonth() + ". " + day.getMonthValue() + ". " + day.getYear() + "</div>";
    }

    @Test
    public void monthMarksOrderedAndChosenDays() throws Exception {
        MockHttpServletRequest request = new MockHttpServletRequest();
        request.setParameter("day", ordered.toString());
        login("1002");
        String html = render(new dbCalendarMonthTag(), request);
        // Diner 1002 has a lunch on the chosen day, so its cell carries Kal5 with Kal6. For diner
        // 1001 the same day carries Kal5 with Kal1.
        assertTrue(html.contains("class=\"KalTable Kal5 Kal6\""));
        // The next-month link points at the same day one month later.
        assertTrue(html.contains("main.jsp?day=" + ordered.plusMonths(1)));
        login("1001");
        assertTrue(render(new dbCalendarMonthTag(), request).contains("class=\"KalTable Kal5 Kal1\""));
        // with weekends shown the first cell stands under the Monday header
        globalSetting.setShowWeekends(true);
        try {
            html = render(new dbCalendarMonthTag(), request);
        } finally {
            // globalSetting is a shared bean, so the setting is reset in finally to keep weekends
            // hidden for other tests.
            globalSetting.setShowWeekends(false);
        }
        // The first day cell must be the Monday on or before the first of the month. For example,
        // a month that starts on a Wednesday opens with the Monday two days earlier, in the
        // previous month.
        Matcher first = Pattern.compile("<div>(\\d+)</div>").matcher(html);
        assertTrue(first.find());
        assertEquals(ordered.withDayOfMonth(1).with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY)).getDayOfMonth(), Integer.parseInt(first.group(1)));
    }

    @Test
    public void weekMarksOnlyDaysWithTheDinersOrders() throws Exception {
        MockHttpServletRequest request = new MockHttpServletRequest();
        login("1002");
        String html = render(new dbCalendarWeekTag(), request);
        LocalDate next = LocalDate.parse(weekday(2));
        // [^<]* ties the class to the markup just before the day's cell: Kal6 on the ordered day
        // and Kal1 on the next weekday, which has no orders.
        assertTrue(html.matches("(?s).*class=\"Kal6\"[^<]*" + weekCell(ordered) + ".*"));
        assertTrue(html.matches("(?s).*class=\"Kal1\"[^<]*" + weekCell(next) + ".*"));
        // The link to the following week is expected to carry week=1.
        assertTrue(html.contains("week.jsp?week=1"));
        // the chosen day, sent zero-padded, is marked in a later week
        LocalDate chosen = LocalDate.now().plusMonths(1).withDayOfMonth(1);
        // week is the offset from today in whole weeks. For example, a day 30 days ahead gives 30
        // / 7 = 4.
        request.setParameter("week", String.valueOf(ChronoUnit.DAYS.between(LocalDate.now(), chosen) / 7));
        request.setParameter("day", chosen.toString());
        assertTrue(render(new dbCalendarWeekTag(), request).matches("(?s).*class=\"Kal5\"[^<]*" + weekCell(chosen) + ".*"));
    }
}
