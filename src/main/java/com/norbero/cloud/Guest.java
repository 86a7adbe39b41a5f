/*
 * Holds one guest account's id, username, name, surname and permission level, all public and set
 * once by the constructor.
 */
package com.norbero.cloud;

public class Guest {
	public int id;
	public String username;
	public String name;
	public String surname;
	public int permission;
	
	
	public Guest(int id, String username, String name, String surname, int permission) {
		this.id = id;
		this.username = username;
		this.name = name;
		this.surname = surname;
		this.permission = permission;
	}

}
