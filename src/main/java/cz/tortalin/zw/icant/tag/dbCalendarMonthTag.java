/*
 * Renders a month calendar as an HTML table for the JSP page, marking each day by whether approved
 * meals exist for the user's canteen and whether the user has ordered. doEndTag takes the data
 * source, user and global setting from scoped objects, picks the shown month from the day request
 * parameter, then the day session attribute, then the user's initial date, and walks one Calendar
 * from the Monday on or before the 1st through seven rows of seven days. For every day it runs a
 * count query on jidlo and, when meals exist, a second one on tobjednavky, then builds the cell's
 * CSS classes and click handler. One connection per tag call serves all queries and is closed in
 * finally.
 */
package cz.tortalin.zw.icant.tag;

import cz.tortalin.zw.icant.db.CanteenSetting;
import cz.tortalin.zw.icant.functions.SecurityFunction;
import cz.tortalin.zw.icant.util.ScopeUtils;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.tagext.TagSupport;
import javax.sql.DataSource;

import org.apache.commons.collections.BidiMap;
import org.apache.commons.collections.bidimap.DualHashBidiMap;

public class dbCalendarMonthTag extends TagSupport {

    int    action  = 0;
    /**
     * Pixel size written into the width and height of every day cell and into the width of every
     * weekday header.
     */
    String boxSize = "48";

    /**
     * Returning EVAL_BODY_INCLUDE lets any tag body render first, since all calendar markup is
     * written later by doEndTag.
     */
    public int doStartTag() throws JspTagException {
        return (EVAL_BODY_INCLUDE);
    }

    public int doEndTag() throws JspTagException {
        Connection con = null;
        PreparedStatement pstm = null;
        ResultSet rs = null;

        try {
            DataSource ds = (DataSource) ScopeUtils.getScopedObject("dataSource");
            con = ds.getConnection();
            JspWriter out = pageContext.getOut();
            HttpServletRequest req = (HttpServletRequest) pageContext.getRequest();
            SecurityFunction sf = (SecurityFunction) ScopeUtils.getScopedObject("securityFunction");
            CanteenSetting gs = (CanteenSetting) ScopeUtils.getScopedObject("globalSetting");

            // The month name follows the user's locale, while dateFormatter produces the
            // yyyy-MM-dd strings shared by the links, the query parameters and the parsing of the
            // day value.
            SimpleDateFormat monthFormatter = new SimpleDateFormat("MMMM", sf.getUser().getLocale());
            SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd");
            // current stays at the present moment and is used only to mark today's cell.
            Calendar current = Calendar.getInstance(sf.getUser().getLocale());     
            Calendar calendarRoll = Calendar.getInstance(sf.getUser().getLocale());
            // The grid starts on Monday, as the weekday headers below do.
            calendarRoll.setFirstDayOfWeek(Calendar.MONDAY);
            // getDisplayNames maps each short day name to its Calendar constant, and the
            // bidirectional map lets the header row look a name up by constant with getKey.
            BidiMap daysOfWeek = new DualHashBidiMap();
            
            daysOfWeek.putAll(current.getDisplayNames(Calendar.DAY_OF_WEEK, Calendar.SHORT, sf.getUser().getLocale()));
            
            out.print("<table cellpadding=\"2\" cellspacing=\"2\" class=\"KalTable\">");

            String documentLocation = "";
            // Colspan for the month name between the two arrow cells: 5 plus 2 arrows spans seven
            // weekday columns, 3 plus 2 spans the five working-day columns.
            int cols = gs.isShowWeekends() ? 5 : 3;

            // The shown day must be a yyyy-MM-dd string for the month to follow it.
            String sday = req.getParameter("day");
            if (sday == null) {
                if (pageContext.getSession().getAttribute("day") == null)
                    sday = sf.getInitialDateIncrement();
                else
                    sday = pageContext.getSession().getAttribute("day").toString();
            }

            Calendar paramCalendar = Calendar.getInstance(sf.getUser().getLocale());
            // A string that fails to parse leaves paramCalendar at the present moment, so the
            // current month is shown.
            try {
                paramCalendar.setTime(dateFormatter.parse(sday));
            } catch (ParseException e) {
            }    
        
            // Anchors calendarRoll on the 1st of the shown month, keeping the time of day it got
            // from getInstance.
            calendarRoll.set(Calendar.DAY_OF_MONTH, 1);
            calendarRoll.set(Calendar.MONTH, paramCalendar.get(Calendar.MONTH));
            calendarRoll.set(Calendar.YEAR, paramCalendar.get(Calendar.YEAR));
            
            // These lines move calendarRoll back to the first Monday on or before the 1st.
            // Calendar.add on DAY_OF_WEEK shifts whole days. With a Monday start (2) and the
            // 1st on a Sunday (1): 1-2 < 0, so go back one week, then add -(1-2) = +1, giving the
            // Monday six days before the 1st. With the 1st on a Wednesday (4): add -(4-2) = -2.
            if (calendarRoll.get(Calendar.DAY_OF_WEEK) - calendarRoll.getFirstDayOfWeek() < 0)
                calendarRoll.add(Calendar.WEEK_OF_MONTH, -1);
            calendarRoll.add(Calendar.DAY_OF_WEEK, -(calendarRoll.get(Calendar.DAY_OF_WEEK) - calendarRoll.getFirstDayOfWeek()));

            // Clones keep paramCalendar unchanged, and Calendar.add clamps the day, so day 31
            // moved into a 30-day month becomes day 30.
            Calendar previousMonth = (Calendar) paramCalendar.clone();
            previousMonth.add(Calendar.MONTH, -1);
            Calendar nextMonth = (Calendar) paramCalendar.clone();
            nextMonth.add(Calendar.MONTH, 1);

            // Session values are concatenated as they are, so a missing attribute puts the text
            // null into every link.
            String params = "&amp;terminal="+req.getSession().getAttribute("terminal")
                    +"&amp;printer="+req.getSession().getAttribute("printer")
                    +"&amp;keyboard="+req.getSession().getAttribute("keyboard");
            
            // Header row: previous-month arrow, localized month name, next-month arrow, each arrow
            // linking main.jsp with the shifted day.
            out.print("<tr>"
                    + "<td class=\"KalZahlavi\"><a href=\"main.jsp?day=" + dateFormatter.format(previousMonth.getTime())+params
                    + "\"><i class=\"fa fa-angle-double-left\"></i></a></td>" 
                    + "<td colspan=\"" + cols + "\" nowrap class=\"KalZahlavi \">" + monthFormatter.format(paramCalendar.getTime()) + "</td>"
                    + "<td class=\"KalZahlavi\"><a href=\"main.jsp?day=" + dateFormatter.format(nextMonth.getTime())+params
                    + "\"><i class=\"fa fa-angle-double-right\"></i></a></td>" 
                    + "</tr>");

            out.print("<tr>");    

            // Headers run Monday to Friday, plus Saturday and Sunday when weekends are shown,
            // matching the Monday-start grid.
            out.print("<td width=\"" + boxSize + "\" align=\"center\" nowrap class=\"KalZahlavi\">" + daysOfWeek.getKey(Calendar.MONDAY) + "</td>");
            out.print("<td width=\"" +boxSize + "\" align=\"center\" nowrap class=\"KalZahlavi\">" + daysOfWeek.getKey(Calendar.TUESDAY) + "</td>");
            out.print("<td width=\"" + boxSize + "\" align=\"center\" nowrap class=\"KalZahlavi\">" + daysOfWeek.getKey(Calendar.WEDNESDAY) + "</td>");
            out.print("<td width=\"" + boxSize + "\" align=\"center\" nowrap class=\"KalZahlavi\">" + daysOfWeek.getKey(Calendar.THURSDAY) + "</td>");
            out.print("<td width=\"" + boxSize + "\" align=\"center\" nowrap class=\"KalZahlavi\">" + daysOfWeek.getKey(Calendar.FRIDAY) + "</td>");
            if (gs.isShowWeekends()) {
                out.print("<td width=\"" + boxSize + "\" align=\"center\" nowrap class=\"KalZahlavi\">" + daysOfWeek.getKey(Calendar.SATURDAY) + "</td>");
                out.print("<td width=\"" + boxSize + "\" align=\"center\" nowrap class=\"KalZahlavi\">" + daysOfWeek.getKey(Calendar.SUNDAY) + "</td>");
            }
            out.print("</tr>");

            // Seven rows of seven days are walked, 49 days from the starting Monday, and
            // calendarRoll advances one day per inner pass whether or not the cell is printed.
            for (int week = 1; week < 8; week++) {
                out.print("<tr>");
                for (int dayOfWeek = 1; dayOfWeek < 8; dayOfWeek++) {
                    String todayColor = "KalDatum";
                    // COUNT(*) always returns one row, so rs.next() holds and documentLocation is
                    // set again for each cell rather than carried over.
                    String sql = "SELECT COUNT(*) as pocetJidel" + " FROM jidlo"
                            + " WHERE schvaleno = 1 AND id_misto = ? AND datum = ?";

                    pstm = con.prepareStatement(sql);
                    pstm.setInt(1, sf.getUser().getVydejna());
                    pstm.setString(2, dateFormatter.format(calendarRoll.getTime()));
                    rs = pstm.executeQuery();
                    if (rs.next()) {
                        if (rs.getInt("pocetJidel") > 0) {
                            // vytvoreni akce a parametru, ktere budou pusobit na vstupnim kliku na den
                            documentLocation = "onClick=\"$('#mainContext').load('main.jsp?day=" 
                                    + dateFormatter.format(calendarRoll.getTime())+params+" #mainContext>*','');\"";
                            // kontrola, zda je den objednan (vsech)
                            sql = "SELECT count(*) as pocetObjednavek FROM tobjednavky WHERE datum=? AND kusu > 0 AND tobjednavky.Platne >= 0 AND Stravnik_Id = ?";
                            // Counts the user's orders with a positive quantity and a non-negative
                            // Platne value on the same date; any such row marks the day Kal6, none
                            // marks Kal1.
                            PreparedStatement pstm1 = con.prepareStatement(sql);
                            pstm1.setString(1, dateFormatter.format(calendarRoll.getTime()));
                            pstm1.setInt(2, sf.getUser().getId());
                            ResultSet rs1 = pstm1.executeQuery();

                            // vlastni kontrola
                            if (rs1.next() && rs1.getInt("pocetObjednavek") > 0) {
                                todayColor = "Kal6"; // den ma objednavku
                            } else
                                todayColor = "Kal1"; // den je povezen ve vydejne
                            rs1.close();
                            pstm1.close();
                        } else // nema jidla
                        {
                            documentLocation = "";
                        }
                        // je vybrany den
                        if (calendarRoll.get(Calendar.DAY_OF_MONTH) == paramCalendar.get(Calendar.DAY_OF_MONTH)
                                && calendarRoll.get(Calendar.MONTH) == paramCalendar.get(Calendar.MONTH)
                                && calendarRoll.get(Calendar.YEAR) == paramCalendar.get(Calendar.YEAR)) {
                            // Classes are prefixed in order, so a selected day that is also today
                            // and ordered gets KalDnes Kal5 Kal6.
                            todayColor = "Kal5 " + todayColor;
                        }
                        // je to dnesni den
                        if (calendarRoll.get(Calendar.DAY_OF_MONTH) == current.get(Calendar.DAY_OF_MONTH) && current.get(Calendar.MONTH) == calendarRoll.get(Calendar.MONTH)
                                && current.get(Calendar.YEAR) == calendarRoll.get(Calendar.YEAR))
                            todayColor = "KalDnes " + todayColor;

                        // den neni z aktualniho mesice
                        if (paramCalendar.get(Calendar.MONTH) != calendarRoll.get(Calendar.MONTH))
                            todayColor = "KalOtherMonth " + todayColor;
                    }

                    // Each cell's result set and statement are closed here. The finally block
                    // closes them again, which does nothing.
                    rs.close();
                    pstm.close();
                    
                    // With weekends hidden, Saturday and Sunday are skipped after their queries
                    // have run, leaving five cells per row.
                    if (gs.isShowWeekends() || (calendarRoll.get(Calendar.DAY_OF_WEEK) != Calendar.SATURDAY && calendarRoll.get(Calendar.DAY_OF_WEEK) != Calendar.SUNDAY)) {
                        out.print("<td class=\"KalTable " + todayColor + "\" width=\"" + boxSize + "\" align=\"center\" height=\"" + boxSize
                                + "\" valign=\"middle\" " + documentLocation + "><div>" + calendarRoll.get(Calendar.DAY_OF_MONTH) + "</div></td>");
                    }
                    // Adding to DAY_OF_WEEK carries into the next week and month, so this moves
                    // exactly one calendar day.
                    calendarRoll.add(Calendar.DAY_OF_WEEK, 1);                    
                }
                out.print("</tr>");
            }
            out.print("</table>");

        } catch (IOException ex) {
            // Any write failure becomes a JspTagException with a fixed message and without the
            // IOException attached.
            throw new JspTagException("Error: neni mozne zapsat kalendar do JSP");
        } catch (SQLException e) {
            throw new JspTagException("Error: neni mozne pracovat s databazi" + e);
        }
        finally {
            // Closes whatever the last cell left open, then the connection, ignoring close errors
            // so an exception already thrown still propagates.
            if (rs != null) {
                try {
                    rs.close();
                } catch (SQLException e) {
                }
            }
            if (pstm != null) {
                try {
                    pstm.close();
                } catch (SQLException e) {
                }
            }
            if (con != null) {
                try {
                    con.close();
                } catch (SQLException e) {
                }
            }
        }
        // EVAL_PAGE lets the rest of the JSP page continue rendering.
        return EVAL_PAGE;
    }

}
