/*
 * Renders one week of seven day cells as an HTML table, starting at today shifted by a whole
 * number of weeks taken from the week request parameter. Arrow cells reload the table into
 * #topContext with the offset one lower or higher, and each day cell with meals reloads
 * #mainContext for that day. Column headers come from a copy of the start day, so they begin on
 * whatever weekday today is rather than on Monday. Per day it counts approved meals for the user's
 * canteen and, if there are any, the user's orders, then picks one CSS class; a single connection
 * serves all queries and is closed in finally.
 */
package cz.tortalin.zw.icant.tag;

import cz.tortalin.zw.icant.functions.SecurityFunction;
import cz.tortalin.zw.icant.util.ScopeUtils;
import cz.zware.universalrouter.utility.DateFunction;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import javax.faces.context.FacesContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.tagext.TagSupport;
import javax.sql.DataSource;

import org.apache.commons.collections.BidiMap;
import org.apache.commons.collections.bidimap.DualHashBidiMap;

public class dbCalendarWeekTag extends TagSupport {

    int        action         = 0;
    private String column;
   
    /**
     * EVAL_BODY_INCLUDE renders any tag body before the table that doEndTag writes.
     */
    public int doStartTag() throws JspTagException {
        return (EVAL_BODY_INCLUDE);
    }

    public int doEndTag() throws JspTagException {
        DataSource ds = null;
        Connection con = null;
        PreparedStatement pstm = null;
        ResultSet rs = null;
        // Formats days for the click links and for comparison with the day parameter, while the
        // queries use DateFunction.toDate strings.
        SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd");

        try {
            ds = (DataSource) ScopeUtils.getScopedObject("dataSource");
            con = ds.getConnection();
            JspWriter out = pageContext.getOut();        
            HttpServletRequest req = (HttpServletRequest) pageContext.getRequest();
            SecurityFunction sf = (SecurityFunction) ScopeUtils.getScopedObject("securityFunction");

            // The request context path, read through the current FacesContext, prefixes the arrow
            // image URLs.
            String path = FacesContext.getCurrentInstance().getExternalContext().getRequestContextPath();
            String sweek = req.getParameter("week");
            // sday is only compared with formatted days to mark the selected cell and is never
            // parsed.
            String sday = req.getParameter("day");

            Calendar today = Calendar.getInstance(sf.getUser().getLocale());
            Calendar myday = Calendar.getInstance(sf.getUser().getLocale());
            int week = 0;
            
            // posun v tydnech od aktualniho tydne
            if (sweek == null || sweek.length() == 0 || sweek.equals("null"))
                week = 0;
            else {
                // For example, 2 starts the table fourteen days from today and -1 seven days back,
                // while non-numeric text shows the current week.
                try {
                    week = Integer.parseInt(sweek);
                } catch (NumberFormatException ex) {
                    week = 0;
                }
            }
            
            String params = "&amp;terminal="+req.getSession().getAttribute("terminal")
                    +"&amp;printer="+req.getSession().getAttribute("printer")
                    +"&amp;keyboard="+req.getSession().getAttribute("keyboard");
            
            // With week 0 the table starts today rather than at the start of the week.
            myday.add(Calendar.DAY_OF_MONTH, week * 7);
            BidiMap daysOfWeek = new DualHashBidiMap();            
            // Long day names in the user's locale keyed by name, so getKey turns a DAY_OF_WEEK
            // constant back into its name.
            daysOfWeek.putAll(myday.getDisplayNames(Calendar.DAY_OF_WEEK, Calendar.LONG, sf.getUser().getLocale()));            
            // calWeek copies myday's instant so the header steps do not move myday, which the day
            // loop advances on its own.
            Calendar calWeek = Calendar.getInstance(sf.getUser().getLocale());
            calWeek.setTimeInMillis(myday.getTimeInMillis());           
            
            out.print("<table cellpadding=\"2\" cellspacing=\"2\" border=\"2\" width=\"100%\">");

            out.print("<tr>");
            
            // Both arrow cells span the two rows, and the selector after the URL makes jQuery load
            // insert only the children of #topContext from week.jsp.
            out.print("<td align=\"center\" width=\"1%\" nowrap rowspan=\"2\"><a href=\"#\" onclick=\"$('#topContext').load('week.jsp?week=" + (week - 1)+params
                    + " #topContext>*')\"><img src=\""+ path +"/img/l-arrow.png\" alt=\"<<\" title=\"Posunout na předchozí týden\" border=\"0\"/></a></td>");

            // Seven headers, each followed by a one-day step; the widths add up to 88 percent,
            // plus two 1 percent arrow columns.
            out.print("<td align=\"center\" width=\"13%\" nowrap class=\"KalZahlavi\">" + daysOfWeek.getKey(calWeek.get(Calendar.DAY_OF_WEEK)) + "</td>");
            calWeek.add(Calendar.DAY_OF_WEEK, 1);
            out.print("<td align=\"center\" width=\"13%\" nowrap class=\"KalZahlavi\">" + daysOfWeek.getKey(calWeek.get(Calendar.DAY_OF_WEEK)) + "</td>");
            calWeek.add(Calendar.DAY_OF_WEEK, 1);
            out.print("<td align=\"center\" width=\"13%\" nowrap class=\"KalZahlavi\">" + daysOfWeek.getKey(calWeek.get(Calendar.DAY_OF_WEEK)) + "</td>");
            calWeek.add(Calendar.DAY_OF_WEEK, 1);
            out.print("<td align=\"center\" width=\"13%\" nowrap class=\"KalZahlavi\">" + daysOfWeek.getKey(calWeek.get(Calendar.DAY_OF_WEEK)) + "</td>");
            calWeek.add(Calendar.DAY_OF_WEEK, 1);
            out.print("<td align=\"center\" width=\"12%\" nowrap class=\"KalZahlavi\">" + daysOfWeek.getKey(calWeek.get(Calendar.DAY_OF_WEEK)) + "</td>");
            calWeek.add(Calendar.DAY_OF_WEEK, 1);
            out.print("<td align=\"center\" width=\"12%\" nowrap class=\"KalZahlavi\">" + daysOfWeek.getKey(calWeek.get(Calendar.DAY_OF_WEEK)) + "</td>");
            calWeek.add(Calendar.DAY_OF_WEEK, 1);
            out.print("<td align=\"center\" width=\"12%\" nowrap class=\"KalZahlavi\">" + daysOfWeek.getKey(calWeek.get(Calendar.DAY_OF_WEEK)) + "</td>");
                        
            out.print("<td align=\"center\" width=\"1%\" nowrap rowspan=\"2\"><a href=\"#\" onclick=\"$('#topContext').load('week.jsp?week=" + (week + 1)+params + " #topContext>*')\"><img src=\""+ path +"/img/r-arrow.png\" alt=\">>\"  title=\"Posunout na následující týden\" border=\"0\"/></a></td>");
            
            out.print("</tr>");

            String documentLocation = "";

            out.print("<tr>");
            // Each pass advances myday one day, so the seven passes cover seven consecutive days
            // from the shifted start.
            for (int d = 0; d < 7; d++) {
               // Calendar.MONTH is zero-based, hence the +1; a day DateFunction.isDate rejects
               // prints no cell, but myday still advances.
               if (DateFunction.isDate(myday.get(Calendar.MONTH)+1, myday.get(Calendar.DAY_OF_MONTH), myday.get(Calendar.YEAR))) {
                   String todayColor;
                   // Every later assignment replaces todayColor instead of adding to it: order
                   // status first, then Kal5 for the selected day, then KalDnes for today, so each
                   // cell gets one class.
                   if(myday.get(Calendar.DAY_OF_MONTH) == today.get(Calendar.DAY_OF_MONTH) && today.get(Calendar.MONTH) == myday.get(Calendar.MONTH) && today.get(Calendar.YEAR) == myday.get(Calendar.YEAR))
                       todayColor = "KalDnes";
                   else
                       todayColor = "KalDatum";                  
                       
                   String sql = "SELECT COUNT(*) as pocetJidel" + " FROM jidlo"
                           + " WHERE schvaleno = 1 AND id_misto = ? AND datum = ?";

                   pstm = con.prepareStatement(sql);
                   pstm.setInt(1, sf.getUser().getVydejna());
                   pstm.setString(2, DateFunction.toDate(myday.get(Calendar.MONTH)+1, myday.get(Calendar.DAY_OF_MONTH), myday.get(Calendar.YEAR)));
                   rs = pstm.executeQuery();
                   // pokud uz jidla jsou k dispozici
                   documentLocation = "onClick=\"$('#mainContext').load('week.jsp?week="+week+params+"&amp;day=" + dateFormatter.format(myday.getTime()) + " #mainContext>*','');\""; 

                   if (rs.next()) {
                       if (rs.getInt("pocetJidel") > 0) {
                           // kontrola, zda je den objednan (vsech)
                           sql = "SELECT count(*) as pocetObjednavek FROM tobjednavky WHERE datum=? AND kusu > 0 AND tobjednavky.Platne >= 0 AND Stravnik_Id = ?";
                           // Uses the same DateFunction date string as the meal query; any
                           // matching order gives Kal6, none gives Kal1.
                           PreparedStatement pstm1 = con.prepareStatement(sql);
                           pstm1.setString(1, DateFunction.toDate(myday.get(Calendar.MONTH)+1, myday.get(Calendar.DAY_OF_MONTH), myday.get(Calendar.YEAR)));
                           pstm1.setInt(2, sf.getUser().getId());
                           ResultSet rs1 = pstm1.executeQuery();

                           // vlastni kontrola
                           if (rs1.next() && rs1.getInt("pocetObjednavek") > 0) {
                               todayColor = "Kal6";
                           } else
                               todayColor = "Kal1";
                           rs1.close();
                           pstm1.close();
                       } else // nema jidla
                       {
                           documentLocation = "";
                       }
                   }

                   // je vybrany den
                   if (dateFormatter.format(myday.getTime()).equals(sday))
                       todayColor = "Kal5";

                   // je to dnesni den
                   if (myday.get(Calendar.DAY_OF_MONTH) == today.get(Calendar.DAY_OF_MONTH) && today.get(Calendar.MONTH) == myday.get(Calendar.MONTH) && today.get(Calendar.YEAR) == myday.get(Calendar.YEAR))
                       todayColor = "KalDnes";
                   
                   // Closed per day, so the finally block only closes the last statement again,
                   // which has no effect.
                   rs.close();           
                   pstm.close();
                       
                       // Cell text is the day, the 1-based month and the year, separated by dots.
                       out.print("<td  style=\"height:50px\" class=\"" + todayColor + "\" align=\"center\" valign=\"middle\" " + documentLocation + "><div>"
                               + myday.get(Calendar.DAY_OF_MONTH) + ". "
                               + (myday.get(Calendar.MONTH) + 1) + ". "
                               + myday.get(Calendar.YEAR) + "</div></td>");
                   }
                   myday.add(Calendar.DAY_OF_MONTH, 1);
               }                  

            out.print("</tr>");
            out.print("</table>");

        } catch (IOException ex) {
            throw new JspTagException("Error: neni mozne zapsat kalendar do JSP");
        }

        catch (SQLException e) {
            // Database errors become a JspTagException with the SQLException's text appended to
            // the message.
            throw new JspTagException("Error: neni mozne pracovat s databazi" + e);
        }
        finally {
            // Close errors are ignored so an exception thrown in the try block still reaches the
            // caller.
            if (rs != null) {
                try {
                    rs.close();
                } catch (SQLException ignore) {
                }
            }
            if (pstm != null) {
                try {
                    pstm.close();
                } catch (SQLException ignore) {
                }
            }
            if (con != null) {
                try {
                    con.close();
                } catch (SQLException ignore) {
                }
            }
        }

        // EVAL_PAGE lets the rest of the JSP page continue rendering.
        return EVAL_PAGE;
    }

    public String getColumn() {
        return column;
    }

    public void setColumn(String column) {
        this.column = column;
    }



}
