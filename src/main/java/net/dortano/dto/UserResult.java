/*
 * Result subtype that carries one DirectoryUserDetails user, set either through the one-argument
 * constructor or the setter.
 */
package net.dortano.dto;

import net.dortano.security.DirectoryUserDetails;

public class UserResult extends Result{
	private DirectoryUserDetails user;
	
	public UserResult() {
		super();
	}
	public UserResult(DirectoryUserDetails u) {
		this.user=u;
	}

	public DirectoryUserDetails getUser() {
		return user;
	}
	public void setUser(DirectoryUserDetails user) {
		this.user = user;
	}
}
