/*
 * Registers a device push token with Amazon SNS as a platform endpoint and returns that endpoint's
 * ARN. The constructor builds one SNS client whose credentials are read from string resources
 * whenever the client asks for them. The client is aimed at an endpoint from a system property,
 * with a regional default. Each register call sends one create-endpoint request.
 */
package com.be.commotion.util;

import android.content.Context;

import com.amazonaws.AmazonClientException;
import com.amazonaws.AmazonServiceException;
import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.services.sns.AmazonSNSClient;
import com.amazonaws.services.sns.model.CreatePlatformEndpointRequest;
import com.amazonaws.services.sns.model.CreatePlatformEndpointResult;
import com.be.commotion.R;

public class AmazonSnsRegistrar {
	
	private Context mContext;
	private AmazonSNSClient mAmazonSNSClient;
	
	public AmazonSnsRegistrar(Context context) {
		mContext = context.getApplicationContext();
		
		mAmazonSNSClient = new AmazonSNSClient(new AWSCredentials() {
			@Override
			public String getAWSAccessKeyId() {
				return mContext.getString(R.string.AWSAccessKeyId);
			}

			@Override
			public String getAWSSecretKey() {
				return mContext.getString(R.string.AWSSecretKey);
			}
		});
		mAmazonSNSClient.setEndpoint(System.getProperty("commotion.sns.url", "https://sns.us-west-2.amazonaws.com/"));
	}
	
	/**
	 * Nothing is caught here, so a rejected or failed call reaches the caller as the SDK
	 * exception.
	 */
	public String register(String regid) throws AmazonServiceException, AmazonClientException {
		String applicationArn = mContext.getString(R.string.applicationArn);
		CreatePlatformEndpointResult result = mAmazonSNSClient.createPlatformEndpoint(new CreatePlatformEndpointRequest()
			.withPlatformApplicationArn(applicationArn)
			.withToken(regid));
		return result.getEndpointArn();
	}
	
}
