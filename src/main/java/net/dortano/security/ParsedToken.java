/*
 * Pairs an Authentication with the epoch-millisecond time after which it should no longer be
 * served. Both values stay replaceable through the setters.
 */
package net.dortano.security;

import org.springframework.security.core.Authentication;

class ParsedToken {
	private Long eviction;
	private Authentication auth;
	public ParsedToken(Long eviction, Authentication auth) {
		super();
		this.eviction=eviction;
		this.auth = auth;
	}
	public Long getEviction() {
		return eviction;
	}
	public void setEviction(Long eviction) {
		this.eviction = eviction;
	}
	public Authentication getAuth() {
		return auth;
	}
	public void setAuth(Authentication auth) {
		this.auth = auth;
	}
	
}
