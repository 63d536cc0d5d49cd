/*
 * Status codes passed as the first argument of RequestCalls.RequestCallback; the negative value
 * marks a failure that carried no network response.
 */
package com.fenvotec.space.android.webapi;

public class HTTPCode {

	public static final int SUCCESS = 200;
	public static final int NETWORK_ERROR = 401;
	public static final int AUTHENTICATION_ERROR = 460;
	public static final int SERVER_ERROR = 500;
	public static final int LOGICAL_ERROR = 422;
	public static final int NULL_NETWORK_ERROR_RESPONSE = -1;

}
