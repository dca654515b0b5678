/*
 * On each interactive sign-in, refreshes the principal's CanteenUser. It stores the current credit
 * balance and monthly spending that UserController computes, then loads the diner's notifications.
 */
package cz.tortalin.zw.icant.auth;

import cz.tortalin.zw.icant.db.UserController;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationListener;
import org.springframework.security.authentication.event.InteractiveAuthenticationSuccessEvent;

/**
 * After every sign-in (form, LDAP/AD, KeyShield header, CAS), loads the diner's credit, monthly
 * spending and notifications, as SwitchUserSuccessListener does on a switch.
 */
public class LoginSuccessListener implements ApplicationListener<InteractiveAuthenticationSuccessEvent> {

    @Autowired
    private UserController userController;

    @Override
    public void onApplicationEvent(InteractiveAuthenticationSuccessEvent event) {
        // The cast needs every sign-in path to yield a CanteenUserDetails principal, as
        // DinerContextMapper does for directory logins. Any other principal throws
        // ClassCastException here.
        CanteenUser user = ((CanteenUserDetails) event.getAuthentication().getPrincipal()).getUser();
        user.setZustatekKreditu(userController.actualizeZustatekKreditu(user));
        user.setMesicniSpotreba(userController.actualizeMesicniSpotreba(user));
        // Runs after both figures are set on the same user object.
        user.loadNotifications();
    }
}
