/*
 * Plain holder for a biography string, an image string and two JSON arrays.
 */
package com.be.commotion.util;

import org.json.JSONArray;

public class ArtistBio {
	
	public String bio;
	public String bioImage;
	public JSONArray jsoVideos;
	public JSONArray jsoEvents;
	
}
