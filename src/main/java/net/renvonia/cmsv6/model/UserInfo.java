/*
 * Immutable value read from a saved row for the login drop-down. remember stays text, so "true"
 * has to be compared as a string.
 */
package net.renvonia.cmsv6.model;

/**
 * One saved sign-in (account, password, server, remember-password flag "true"/"false").
 */
public class UserInfo {
	private String name;
	private String pwd;
	private String server;
	private String remember;

	public UserInfo(String name, String pwd, String server, String remember) {
		this.name = name;
		this.pwd = pwd;
		this.server = server;
		this.remember = remember;
	}

	public String getName() {
		return name;
	}

	public String getPwd() {
		return pwd;
	}

	public String getServer() {
		return server;
	}

	public String getRemember() {
		return remember;
	}
}
