/*
 * Replaces the principal from an LDAP or Active Directory bind with the one the given
 * UserDetailsService loads for the same user name. The directory entry and the authorities it
 * supplied are ignored, so roles always come from the service. Writing a principal back to the
 * directory is refused.
 */
package cz.tortalin.zw.icant.auth;

import java.util.Collection;

import org.springframework.ldap.core.DirContextAdapter;
import org.springframework.ldap.core.DirContextOperations;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.security.core.userdetails.UserDetailsService;
import org.springframework.security.ldap.userdetails.UserDetailsContextMapper;

/**
 * Gives a diner signed in through LDAP or Active Directory the same principal as a database
 * login: the CanteenUserDetails of the diner with that user name.
 */
public class DinerContextMapper implements UserDetailsContextMapper {

    private final UserDetailsService userDetailsService;

    public DinerContextMapper(UserDetailsService userDetailsService) {
        this.userDetailsService = userDetailsService;
    }

    @Override
    public UserDetails mapUserFromContext(DirContextOperations ctx, String username, Collection<? extends GrantedAuthority> authorities) {
        // With CanteenUserDetailsService, a name that has no diner valid today fails the sign-in
        // with UsernameNotFoundException, even though the directory bind succeeded.
        return userDetailsService.loadUserByUsername(username);
    }

    @Override
    public void mapUserToContext(UserDetails user, DirContextAdapter ctx) {
        // Thrown on every call, so no code path here writes a principal back to the directory.
        throw new UnsupportedOperationException("Diners are not written to the directory");
    }
}
