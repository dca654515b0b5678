package cz.tortalin.zw.icant.auth;

import cz.tortalin.zw.icant.db.UserController;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.core.Authentication;
import org.springframework.security.web.authentication.SavedRequestAwareAuthenticationSuccessHandler;

/**
 * After a login, loads the diner's credit, monthly spending and notifications, as
 * SwitchUserSuccessListener does on a switch.
 */
public class LoginSuccessHandler extends SavedRequestAwareAuthenticationSuccessHandler {

    @Autowired
    private UserController userController;

    @Override
    public void onAuthenticationSuccess(HttpServletRequest request, HttpServletResponse response, Authentication authentication)
            throws IOException, ServletException {
        CanteenUser user = ((CanteenUserDetails) authentication.getPrincipal()).getUser();
        user.setZustatekKreditu(userController.actualizeZustatekKreditu(user));
        user.setMesicniSpotreba(userController.actualizeMesicniSpotreba(user));
        user.loadNotifications();
        super.onAuthenticationSuccess(request, response, authentication);
    }
}
