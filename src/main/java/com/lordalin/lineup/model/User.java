package com.lordalin.lineup.model;

/**
 * Holds a name, Facebook id and score. Sorting orders by name, while equality compares the emails
 * of the attached profiles and is false when either profile is null.
 */
public class User implements Comparable<User> {
	
	public User() {
		
	}
	
	public User(String pName, String pFacebookId, int pScore) {
		this.name = pName;
		this.facebookId = pFacebookId;
		this.score = pScore;
	}
	
	public String name;
	
	public String facebookId;

	public int score;
	
	@Override
	public String toString() {
		return this.name + ", " + this.facebookId + ", " + this.score;
	}
	
	@Override
	public int compareTo(User o) {
		return this.name.compareTo(o.name);
	}
	
	@Override
	public boolean equals(Object obj) {
		User u = (User)obj;
		return (u.profile != null) && (this.profile != null) ? this.profile.emailId.equals(u.profile.emailId) : false;
	}
	
	public Profile profile;
	
}
