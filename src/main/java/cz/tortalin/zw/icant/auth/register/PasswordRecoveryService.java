/*
 * Backs a password-recovery form. recoverPasswordAction looks up the user in username, creates a
 * recovery token and queues a recovery e-mail. passwordSaveSettingAction later sets a new password
 * for the user who owns recoveryToken. The form fills username, newPassword,
 * newPasswordConfirmation and recoveryToken through the setters or attrListener, and these values
 * stay on the instance between calls. Both actions post their outcome text as a faces message and
 * also return it.
 */
package cz.tortalin.zw.icant.auth.register;

import cz.tortalin.zw.icant.auth.CanteenUser;
import cz.tortalin.zw.icant.auth.UserDao;
import cz.tortalin.zw.icant.functions.AuditFunction;
import cz.tortalin.zw.icant.mailing.MailingDao;
import cz.tortalin.zw.icant.mailing.MailingTemplate;

import javax.faces.application.FacesMessage;
import javax.faces.context.FacesContext;
import javax.faces.event.ActionEvent;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;

public class PasswordRecoveryService {

    private static final Log logger = LogFactory.getLog(PasswordRecoveryService.class);

    private String username;
    private String recoveryToken;
    private String newPassword;
    private String newPasswordConfirmation;

    @Autowired
    private UserDao userDao;

    @Autowired
    private MailingDao mailingDao;

    @Autowired
    private AuditFunction auditFunction;
    
    @Autowired
    private PasswordService passwordService;

    /**
     * Both switches come from properties and are exposed to the page through isMailEnabled and
     * isPasswordRecoveryEnabled.
     */
    @Value("${mail.enabled}")
    private boolean mailEnabled;

    @Value("${mail.passwordrecoverysend.enabled}")
    private boolean passwordRecoveryEnabled;

    /**
     * passwordSaveSettingAction reads the token from this field, so this listener has to run
     * first; an action listener on the same button does that, because JSF calls it before the
     * action.
     */
    public void attrListener(ActionEvent event) {
        recoveryToken = (String) event.getComponent().getAttributes().get("recoveryToken");
    }

    public String passwordSaveSettingAction() {
        String result = "";

        // find Id of User by token
        Integer stravniciId = userDao.getUserByToken(recoveryToken);
        // A token that maps to no user ends the action with a fixed error text, and nothing is
        // changed.
        if (stravniciId == null) {
            result = "Vaše heslo nebylo možné změnit. Token není validní. Požádejte o obnovení hesla znovu.";
        } else {
            // create new DTO User object
            CanteenUser user = userDao.getUserById(stravniciId, 0);
            // passwordSaveSetting receives the user with the stored password as the current one,
            // plus the new password and its confirmation; the text it returns becomes this
            // action's result.
            user.setPasswordcurrent(user.getPassword());
            user.setPassword(newPassword);
            user.setPasswordsecond(newPasswordConfirmation);
            // invalidateTokens runs after this call whatever text passwordSaveSetting returns, so
            // even a rejected password uses up the token.
            result = passwordService.passwordSaveSetting(user, true);
            // remove token
            userDao.invalidateTokens(user);
        }

        FacesContext.getCurrentInstance().addMessage("passwordSetting:errorMessage",
                new FacesMessage(result));
        return result;  
    }

public String recoverPasswordAction() {
        String result = "Na vaší e-mailovou adresu jsme odeslali e-mail s žádostí o obnovení hesla.";
        // A null or zero id is handled as a user with no usable e-mail. Only a real id leads to a
        // token, a queued mail, a log line and an audit record.
        Integer userId = userDao.getUserIdWithEmailByUserName(username);
        if (userId != null && userId != 0) {
            // vygenerovat token a zaradit pozadavek na mail
            mailingDao.generateRecoverPasswordToken(userId);
            mailingDao.insertMailRequestForTemplate(userId, MailingTemplate.PASSWORD_RECOVERY_SEND.getTemplateId());
            // The same text goes to the application log and to the PASSWORD_RECOVERY audit entry
            // for that user.
            String log = "***PASSWORD*** . Požadavek na reset hesla uživatelem: " + username;
            logger.info(log);
            auditFunction.audit(userId, AuditFunction.AuditType.PASSWORD_RECOVERY.getTypeId(), log);
        } else {
            result = "Pro vaše uživatelské jméno neevidujeme žádný platný e-mail, na který bychom mohli zaslat odkaz pro obnovení hesla.";
        }
        FacesContext.getCurrentInstance().addMessage("passwordSetting:errorMessage",
                new FacesMessage(result));
        return result;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getNewPassword() {
        return newPassword;
    }

    public void setNewPassword(String newPassword) {
        this.newPassword = newPassword;
    }

    public String getNewPasswordConfirmation() {
        return newPasswordConfirmation;
    }

    public void setNewPasswordConfirmation(String newPasswordConfirmation) {
        this.newPasswordConfirmation = newPasswordConfirmation;
    }

    public String getRecoveryToken() {
        return recoveryToken;
    }

    public void setRecoveryToken(String recoveryToken) {
        this.recoveryToken = recoveryToken;
    }

    public boolean isMailEnabled() {
        return mailEnabled;
    }

    public void setMailEnabled(boolean mailEnabled) {
        this.mailEnabled = mailEnabled;
    }

    public boolean isPasswordRecoveryEnabled() {
        return passwordRecoveryEnabled;
    }

    public void setPasswordRecoveryEnabled(boolean passwordRecoveryEnabled) {
        this.passwordRecoveryEnabled = passwordRecoveryEnabled;
    }
}
