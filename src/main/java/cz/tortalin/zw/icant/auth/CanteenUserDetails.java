/*
 * Wraps a loaded CanteenUser as the Spring Security principal. The constructor always grants
 * ROLE_USER and adds ROLE_ADMIN when its flag is true. Password and user name are read from the
 * wrapped diner on each call. The four account status checks always return true, so this class
 * never marks an account as expired, locked or disabled.
 */
package cz.tortalin.zw.icant.auth;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.authority.SimpleGrantedAuthority;
import org.springframework.security.core.userdetails.UserDetails;

/**
 * The Spring Security principal: the logged-in diner.
 */
public class CanteenUserDetails implements UserDetails {

    private final CanteenUser user;
    /**
     * Filled only in the constructor. getAuthorities returns this same list, not a copy.
     */
    private final List<GrantedAuthority> authorities = new ArrayList<>();

    public CanteenUserDetails(CanteenUser user, boolean admin) {
        this.user = user;
        authorities.add(new SimpleGrantedAuthority("ROLE_USER"));
        if (admin) {
            authorities.add(new SimpleGrantedAuthority("ROLE_ADMIN"));
        }
    }

    public CanteenUser getUser() {
        return user;
    }

    @Override
    public Collection<? extends GrantedAuthority> getAuthorities() {
        return authorities;
    }

    @Override
    public String getPassword() {
        return user.getPassword();
    }

    @Override
    public String getUsername() {
        // The user name is the evidence number, because UserDaoImpl.loadUser puts the EvCislo
        // column into name.
        return user.getName();
    }

    @Override
    public boolean isAccountNonExpired() {
        return true;
    }

    @Override
    public boolean isAccountNonLocked() {
        return true;
    }

    @Override
    public boolean isCredentialsNonExpired() {
        return true;
    }

    @Override
    public boolean isEnabled() {
        return true;
    }
}
