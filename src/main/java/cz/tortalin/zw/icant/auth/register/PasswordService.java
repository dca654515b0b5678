/*
 * Changes a diner's password. First it checks the current password, by encoder match against the
 * stored hash or, for the recovery form, by plain equality with the stored value. Next it checks
 * the new password against its repeat. Only then does it store the encoded new password, clear the
 * form slots on the user and write an audit record. Each outcome returns the Czech message shown
 * to the diner, and nothing is written on a failed check.
 */
package cz.tortalin.zw.icant.auth.register;

import cz.tortalin.zw.icant.auth.CanteenUser;
import cz.tortalin.zw.icant.functions.AuditFunction;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.support.JdbcDaoSupport;
import org.springframework.security.crypto.password.PasswordEncoder;

/**
 * Changes a diner's password from the form slots: current (passwordcurrent), new (password) and
 * its repeat (passwordsecond). The new password is stored encoded, as the login checks it.
 */
public class PasswordService extends JdbcDaoSupport {

    @Autowired
    private PasswordEncoder passwordEncoder;

    @Autowired
    private AuditFunction auditFunction;

    /** Settings form: the current slot holds the password the diner typed. */
    public String passwordSaveSetting(CanteenUser user) {
        return passwordSaveSetting(user, false);
    }

    /**
     * @param storedInCurrent true when the current slot holds the stored (encoded) password, as
     *            the recovery form puts it there
     * @return the message shown to the diner
     */
    public String passwordSaveSetting(CanteenUser user, boolean storedInCurrent) {
        // queryForObject needs the diner's tstravnicistat row and throws if it is missing.
        String stored = getJdbcTemplate().queryForObject("SELECT Heslo FROM tstravnicistat WHERE Stravnik_Id = ?", String.class, user.getId());
        String current = user.getPasswordcurrent();
        // With storedInCurrent, the form must carry the exact stored string. Otherwise the typed
        // text goes through passwordEncoder.matches. A null on either side fails both checks.
        boolean currentValid = storedInCurrent ? stored != null && stored.equals(current)
                : current != null && stored != null && passwordEncoder.matches(current, stored);
        if (!currentValid) {
            return "Současné heslo není správné.";
        }
        // A null new password fails here, before any encoding.
        if (user.getPassword() == null || !user.getPassword().equals(user.getPasswordsecond())) {
            return "Nové heslo a jeho potvrzení se neshodují.";
        }
        String encoded = passwordEncoder.encode(user.getPassword());
        getJdbcTemplate().update("UPDATE tstravnicistat SET Heslo = ? WHERE Stravnik_Id = ?", encoded, user.getId());
        // Keeps the in-memory user matched with the database, holding the encoded value just as
        // loadUser does.
        user.setPassword(encoded);
        user.setPasswordcurrent(null);
        user.setPasswordsecond(null);
        // Written only after the update, under the SETTING audit type.
        auditFunction.audit(user.getId(), AuditFunction.AuditType.SETTING.getTypeId(), "***PASSWORD*** Změněno heslo uzivatelem:" + user.getInfoForDebug());
        return "Heslo bylo změněno.";
    }
}
