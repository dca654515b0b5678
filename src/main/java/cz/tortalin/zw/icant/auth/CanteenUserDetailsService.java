/*
 * Looks up the diner valid today by evidence number through UserDao. It then reads that diner's
 * Admin flag from tstravnicistat and wraps both in a CanteenUserDetails.
 */
package cz.tortalin.zw.icant.auth;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.support.JdbcDaoSupport;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.security.core.userdetails.UserDetailsService;
import org.springframework.security.core.userdetails.UsernameNotFoundException;

/**
 * Builds the principal of a diner from the user name, the diner's evidence number.
 */
public class CanteenUserDetailsService extends JdbcDaoSupport implements UserDetailsService {

    @Autowired
    private UserDao userDao;

    @Override
    public UserDetails loadUserByUsername(String username) {
        CanteenUser user = userDao.getUserByEvc(username);
        // A missing diner, including one whose rows are not valid today, becomes the exception
        // Spring Security expects for an unknown name.
        if (user == null) {
            throw new UsernameNotFoundException(username);
        }
        // queryForObject needs exactly one tstravnicistat row for the diner. With no row it throws
        // instead of returning null.
        Boolean admin = getJdbcTemplate().queryForObject("SELECT Admin FROM tstravnicistat WHERE Stravnik_Id = ?", Boolean.class, user.getId());
        // A NULL or false Admin column both give a principal with ROLE_USER only.
        return new CanteenUserDetails(user, Boolean.TRUE.equals(admin));
    }
}
