package net.dortano.security;

import java.util.List;

import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.userdetails.User;

/** Principal de la Authentication: usuario del directorio con sus roles, nombre e IP */
public class DirectoryUserDetails extends User {

	/**
	 * Null until set.
	 */
	private String displayName;
	private String ip;

	public DirectoryUserDetails(String username, List<GrantedAuthority> roles) {
		// Spring's User throws on a null password, so an empty one is passed.
		super(username, "", roles);
	}

	public String getDisplayName() {
		return displayName;
	}
	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}
	public String getIP() {
		return ip;
	}
	public void setIP(String ip) {
		this.ip = ip;
	}
}
