/*
 * Reacts to Spring Security's switch-user event, fired when an administrator takes over another
 * user's account. It refreshes the target's credit balance and monthly spending through
 * UserController, loads the target's notification settings, resets the per-session account state,
 * logs both accounts and records a web login audit entry for the target. The handler runs in a
 * transaction, and both principals are cast to CanteenUserDetails.
 */
package cz.tortalin.zw.icant.auth;

import cz.tortalin.zw.icant.db.UserController;
import cz.tortalin.zw.icant.functions.AuditFunction;

import java.util.StringTokenizer;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationListener;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.web.authentication.switchuser.AuthenticationSwitchUserEvent;
import org.springframework.transaction.annotation.Transactional;

public class SwitchUserSuccessListener implements ApplicationListener<AuthenticationSwitchUserEvent> {

    private static final Log LOGGER = LogFactory.getLog(SwitchUserSuccessListener.class);

    @Autowired
    private HttpServletRequest request;

    @Autowired
    private UserController userController;

    @Autowired
    private AuditFunction auditFunction;

    @Autowired
    UserAccountSession userAccountSession;

    @Override
    @Transactional
    public void onApplicationEvent(AuthenticationSwitchUserEvent event) {
        // The current authentication is expected to still be the administrator's, as the log line
        // below names it; a principal of another type throws ClassCastException.
        CanteenUser user = ((CanteenUserDetails) SecurityContextHolder.getContext().getAuthentication().getPrincipal()).getUser();
        CanteenUser targetUser = ((CanteenUserDetails) event.getTargetUser()).getUser();

        // Refreshed before the log line so getInfoForDebug reports the current credit.
        targetUser.setZustatekKreditu(getUserController().actualizeZustatekKreditu(targetUser));
        targetUser.setMesicniSpotreba(getUserController().actualizeMesicniSpotreba(targetUser));
        targetUser.loadNotifications();
        // Clears account state so nothing from the administrator's session carries over to the
        // target user.
        userAccountSession.reset();

        // The log uses the direct remote address, while the audit uses getClientIpAddress, so
        // behind a proxy the two can differ.
        LOGGER.info("Přihlášen uživatel" + targetUser.getInfoForDebug() + " skrze účet administrátora " + user.getName() + " IP:" + request.getRemoteAddr());
        auditFunction.audit(targetUser.getId(), AuditFunction.AuditType.LOGIN_WEB.getTypeId(), getClientIpAddress(request));
    }

    public UserController getUserController() {
        return userController;
    }

    public void setUserController(UserController userController) {
        this.userController = userController;
    }

    public AuditFunction getAuditFunction() {
        return auditFunction;
    }

    public void setAuditFunction(AuditFunction auditFunction) {
        this.auditFunction = auditFunction;
    }

    /**
     * Uses X-Forwarded-For when present and returns its first comma-separated entry trimmed, e.g.
     * "client, proxy1" gives "client"; otherwise it returns the direct remote address. A header
     * holding no token makes nextToken throw NoSuchElementException.
     */
    public static String getClientIpAddress(final HttpServletRequest request) {
        String xForwardedForHeader = request.getHeader("X-Forwarded-For");
        if (xForwardedForHeader == null) {
            return request.getRemoteAddr();
        } else {
            // The general format of the field is: X-Forwarded-For: client, proxy1, proxy2 ...
            // we only want the client
            return new StringTokenizer(xForwardedForHeader, ",").nextToken().trim();
        }
    }
}
