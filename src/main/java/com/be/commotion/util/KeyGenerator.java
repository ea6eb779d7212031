/*
 * Hands out two random identifiers, a user key and a user public key. Each is created once, on
 * first request, and stored in a private preferences file, so later calls return the same value.
 */
package com.be.commotion.util;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class KeyGenerator {
	private static final String COMMOTION_USER_PUB_KEY = "commotion_user_pub_key";
	private static final String COMMOTION_USER_KEY = "commotion_user_key";
	private static final String COMMOTION_IDS = "commotion_ids";
	
	/**
	 * Synchronized so that two first calls cannot each create and store a different UUID. Commit
	 * writes the value before the key is returned.
	 */
	private static synchronized String generateKey(Context context, String prefKey){
		SharedPreferences settings = context.getSharedPreferences(COMMOTION_IDS, Context.MODE_PRIVATE);
		String key = settings.getString(prefKey, null);
		if(key == null){
			key = UUID.randomUUID().toString();
			SharedPreferences.Editor editor = settings.edit();
			editor.putString(prefKey, key);
			editor.commit();
		}		
		return key;	
	}
		
	public static String generateUserKey(Context context){
		return generateKey(context, COMMOTION_USER_KEY);				
	}
	
	public static String generateUserPublicKey(Context context){
		return generateKey(context, COMMOTION_USER_PUB_KEY);				
	}
}
