/*
 * A ProviderManager that, once its properties are set, drops the authentication providers whose
 * kind is switched off. The four flags all start false, so CAS, LDAP, Active Directory and
 * pre-authenticated providers are removed unless the matching setter was called with true before
 * afterPropertiesSet runs. Providers of any other type stay in the list untouched. Filtering
 * happens once, so changing a flag afterwards does not bring a removed provider back or remove a
 * kept one.
 */
package cz.tortalin.zw.icant.auth;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.security.authentication.AuthenticationManager;
import org.springframework.security.authentication.AuthenticationProvider;
import org.springframework.security.authentication.ProviderManager;
import org.springframework.security.cas.authentication.CasAuthenticationProvider;
import org.springframework.security.ldap.authentication.LdapAuthenticationProvider;
import org.springframework.security.ldap.authentication.ad.ActiveDirectoryLdapAuthenticationProvider;
import org.springframework.security.web.authentication.preauth.PreAuthenticatedAuthenticationProvider;

public class CustomAuthenticationManager extends ProviderManager implements AuthenticationManager {

	private static final Log LOGGER = LogFactory.getLog(CustomAuthenticationManager.class);

	private boolean casEnabled = false;
	private boolean ldapEnabled = false;
	private boolean adEnabled = false;
	private boolean keyshieldSsoEnabled = false;

	public CustomAuthenticationManager(final List<AuthenticationProvider> providers) {
		super(providers);
	}

	public CustomAuthenticationManager(final List<AuthenticationProvider> providers, final AuthenticationManager parent) {
		super(providers, parent);
	}

	@Override
	public void afterPropertiesSet() {
		super.afterPropertiesSet();
		filterProviders();
	}

	/**
	 * Edits the list returned by getProviders in place, so the manager's own provider list
	 * shrinks. Matches are collected first and removed after the loop, because removing inside the
	 * for-each would throw ConcurrentModificationException. Example: [dao, cas] with casEnabled
	 * false becomes [dao].
	 */
	private synchronized void filterProviders() {

		List<AuthenticationProvider> filteredProviders = getProviders();
		List<AuthenticationProvider> foundForRemove = new ArrayList<>();

		for (AuthenticationProvider authenticationProvider : filteredProviders) {
			if (authenticationProvider instanceof CasAuthenticationProvider && !casEnabled) {
				foundForRemove.add(authenticationProvider);
				LOGGER.info("CAS Authentication Provider Disabled");
			}
			if (authenticationProvider instanceof LdapAuthenticationProvider && !ldapEnabled) {
				foundForRemove.add(authenticationProvider);
				LOGGER.info("LDAP Authentication Provider Disabled");
			}
			if (authenticationProvider instanceof ActiveDirectoryLdapAuthenticationProvider && !adEnabled) {
				foundForRemove.add(authenticationProvider);
				LOGGER.info("Active Directory Authentication Provider Disabled");
			}
			// Pre-authenticated providers are gated by the KeyShield SSO flag, which is what the
			// log line names.
			if (authenticationProvider instanceof PreAuthenticatedAuthenticationProvider && !keyshieldSsoEnabled) {
				foundForRemove.add(authenticationProvider);
				LOGGER.info("KeyShield SSO Authentication Provider Disabled");
			}
		}

		// removeAll drops every occurrence equal to a collected provider, so a duplicate entry in
		// foundForRemove does no harm.
		filteredProviders.removeAll(foundForRemove);
	}

	public boolean isLdapEnabled() {
		return ldapEnabled;
	}

	public void setLdapEnabled(final boolean ldapEnabled) {
		this.ldapEnabled = ldapEnabled;
	}

	public boolean isAdEnabled() {
		return adEnabled;
	}

	public void setAdEnabled(final boolean adEnabled) {
		this.adEnabled = adEnabled;
	}

	public boolean isKeyshieldSsoEnabled() {
		return keyshieldSsoEnabled;
	}

	public void setKeyshieldSsoEnabled(final boolean keyshieldSso) {
		this.keyshieldSsoEnabled = keyshieldSso;
	}

	public boolean isCasEnabled() {
		return casEnabled;
	}

	public void setCasEnabled(final boolean casEnabled) {
		this.casEnabled = casEnabled;
	}
}
