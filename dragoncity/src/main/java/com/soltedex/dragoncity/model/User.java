/*
 * Mutable holder of one comments user's profile and device details, filled field by field through
 * setters. Only id, userName, profilePictureUrl and facebookId have getters here; moderator,
 * facebookName, mail, udid, appVersion, osVersion and platform can be set but not read through
 * this class.
 */
package com.soltedex.dragoncity.model;

/**
 * A user of the comments. Its strings start empty, never null. Gson writes it, with these field
 * names, as the user of a comment and of the login.
 */
public class User {

	private int id;
	/**
	 * Stays false unless setModerator is called, since the field has no other writer here.
	 */
	private boolean moderator;
	private String userName = "";
	private String profilePictureUrl = "";
	private String facebookId = "";
	private String facebookName = "";
	private String mail = "";
	private String udid = "";
	private String appVersion = "";
	private String osVersion = "";
	private String platform = "";

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public void setModerator(boolean moderator) {
		this.moderator = moderator;
	}

	public String getUserName() {
		return userName;
	}

	/**
	 * The setters store whatever they are given, so passing null to any of them replaces the empty
	 * default and the strings are no longer guaranteed non-null.
	 */
	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getProfilePictureUrl() {
		return profilePictureUrl;
	}

	public void setProfilePictureUrl(String profilePictureUrl) {
		this.profilePictureUrl = profilePictureUrl;
	}

	public String getFacebookId() {
		return facebookId;
	}

	public void setFacebookId(String facebookId) {
		this.facebookId = facebookId;
	}

	public void setFacebookName(String facebookName) {
		this.facebookName = facebookName;
	}

	public void setMail(String mail) {
		this.mail = mail;
	}

	public void setUdid(String udid) {
		this.udid = udid;
	}

	public void setAppVersion(String appVersion) {
		this.appVersion = appVersion;
	}

	public void setOsVersion(String osVersion) {
		this.osVersion = osVersion;
	}

	public void setPlatform(String platform) {
		this.platform = platform;
	}
}
