/*
 * Plain holder for a user's avatar URL, network, caption and recent stream items; getEndpointKey
 * maps the network name case-insensitively to a key, with ios and android sharing one key, web
 * getting another, and any other or null network giving null.
 */
package com.be.commotion.util;

import com.be.commotion.modules.stream.items.StreamItem;

import java.util.ArrayList;

public class UserProfile {
	
	public String avatarUrl;
	public String network;
	public String caption;
	public ArrayList<StreamItem> recentActivity = new ArrayList<StreamItem>();
	
	// maps the user's network to its endpoint key
	public String getEndpointKey() {
		String res = null;
		if ( network != null ) {
			if ( network.equalsIgnoreCase("ios") ) {
				res = "iii";
			}else if ( network.equalsIgnoreCase("android") ) {
				res = "iii";
			}else if ( network.equalsIgnoreCase("web") ) {
				res = "abc";
			}
		}
		return res;
	}

}
