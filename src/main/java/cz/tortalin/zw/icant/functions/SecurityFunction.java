/*
 * Reads the logged-in diner from the current thread's Spring Security context, and gives today's
 * date as the start of the calendar.
 */
package cz.tortalin.zw.icant.functions;

import cz.tortalin.zw.icant.auth.CanteenUser;
import cz.tortalin.zw.icant.auth.CanteenUserDetails;

import java.time.LocalDate;

import org.springframework.security.core.context.SecurityContextHolder;

/**
 * The logged-in diner and the calendar's start, for the tags and the pages.
 */
public class SecurityFunction {

    public CanteenUser getUser() {
        // Assumes an authentication whose principal is a CanteenUserDetails; any other principal
        // fails the cast.
        return ((CanteenUserDetails) SecurityContextHolder.getContext().getAuthentication().getPrincipal()).getUser();
    }

    /** The calendar's first day, yyyy-MM-dd: today. */
    public String getInitialDateIncrement() {
        return LocalDate.now().toString();
    }
}
