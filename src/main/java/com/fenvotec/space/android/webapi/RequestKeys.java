/*
 * String keys shared by the request helpers: tags that group queued requests, the form field names
 * sent to the server, and field names read from its JSON replies.
 */
package com.fenvotec.space.android.webapi;

public class RequestKeys {
	public static final String TAG_REGISTER = "regist";
	public static final String TAG_CHECK_REGISTER = "check_reg";
	public static final String TAG_UNREGISTER = "unregist";

	public static final String NAME = "name";
	public static final String EMAIL = "email";
	public static final String PHONE = "phone";
	public static final String ZIPCODE = "zipcode";
	public static final String PRODUCT_ID = "product_id";
	public static final String PRODUCT_TYPE = "product_type";
	public static final String CLIENT_ID = "client_id";
	public static final String CLIENT_SECRET = "client_secret";
	
	public static final String IS_REGISTERED = "isRegistered";
	/**
	 * SpaceVolleyError reads the first entry of this array as the error message.
	 */
	public static final String ERRORS = "errors";
}
