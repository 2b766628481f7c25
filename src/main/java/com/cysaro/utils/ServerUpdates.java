/*
 * Builds query-string URLs for the app server script and sends each one through RequestTask,
 * waiting for its result. The constructor fixes the appServer base from the project URL plus the
 * user and pass parameters. Every action method appends an act parameter and its own arguments to
 * that base. Methods returning String give back the response text, or their starting value (null
 * or empty) when the request is interrupted or fails.
 */
package com.cysaro.utils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Locale;
import java.util.concurrent.ExecutionException;

public class ServerUpdates {
	String appServerUserName = "APP_SERVER_USER";
    String appServerPassword = "APP_SERVER_PASSWORD";
    String appServer;
    String projectUrl;
    
    public ServerUpdates(String projectUrl){
    	this.projectUrl = projectUrl;
    	// appServer is built only here; setProjectUrl changes projectUrl but leaves appServer as
    	// it is.
    	this.appServer=projectUrl+"/_sysApps/AndroidAppServer.php?user="+appServerUserName+"&pass="+appServerPassword;
    }
	public String getProjectUrl() {
		return projectUrl;
	}
	public void setProjectUrl(String projectUrl) {
		this.projectUrl = projectUrl;
	}
	
    public void updateServerNotifyClicked(int notifyId, int userid, String device){
    	try {
			// Java guarantees UTF-8 support; if encoding did fail, device would be sent unencoded.
			device = URLEncoder.encode(device, "utf-8");
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}   
		// Example: id 42, userid 7, device "My Phone" gives
		// "&act=updateNotif&id=42&userid=7&device=My+Phone&type=click".
		String path = appServer+"&act=updateNotif&id="+notifyId+"&userid="+userid+"&device="+device+"&type=click";
    	try {
			new RequestTask().execute(path).get();
		} catch (InterruptedException e) {
			e.printStackTrace();
		} catch (ExecutionException e) {
			e.printStackTrace();
		}
    }
    
    public String addRegisteredGCMid(String gcmId, String device){
    	String result=null;
		try {
			device = URLEncoder.encode(device, "utf-8");
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		} 
		// Two-letter language code of the device's default locale, for example "en".
		String iso2 = Locale.getDefault().getLanguage();
		// Only device is URL-encoded; gcmId is appended as given.
		String path = appServer+"&act=addRegisteredGCMid&gcmid="+gcmId+"&device="+device+"&iso2="+iso2;
		try {
			result = new RequestTask().execute(path).get();
		} catch (InterruptedException e) {
			e.printStackTrace();
		} catch (ExecutionException e) {
			e.printStackTrace();
		}
    	return result;
    }
    public String updateRegisteredGCMid(String gcmId, int userId){
    	String result="";
		String path = appServer+"&act=bindGCMidWithUserid&gcmid="+gcmId+"&userid="+userId;
		try {
			result = new RequestTask().execute(path).get();
		} catch (InterruptedException e) {
			e.printStackTrace();
		} catch (ExecutionException e) {
			e.printStackTrace();
		}
    	return result;
    }
    public String loginFacebook(String fbId, String token){
    	String result="";
		try {
			// Encoding and request share one try, so an encoding failure skips the request and
			// returns "".
			token = URLEncoder.encode(token, "utf-8");
			result = new RequestTask().execute(appServer+"&act=loginFacebook&fbid="+fbId+"&token="+token).get();
		} catch (UnsupportedEncodingException | InterruptedException | ExecutionException e) {
			e.printStackTrace();
		}
    	return result;
    }
    public void updateServerNotifySended(int notifyId, int userid, String device){
    	try {
			device = URLEncoder.encode(device, "utf-8");
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}   
		// Same URL shape as updateServerNotifyClicked but with type=send; the response is
		// discarded.
		String path = appServer+"&act=updateNotif&id="+notifyId+"&userid="+userid+"&device="+device+"&type=send";
    	try {
			new RequestTask().execute(path).get();
		} catch (InterruptedException e) {
			e.printStackTrace();
		} catch (ExecutionException e) {
			e.printStackTrace();
		}
    }
}
