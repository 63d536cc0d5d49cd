/*
 * Builds the form parameters for registering a device, checking its registration and unregistering
 * it. Each call hands its map to a shared POST helper in RequestCalls, with its own server URI
 * from SettingPrefHelper and its own queue tag. Every call sends the same client id and secret
 * pair. registerDevice goes through the string request path; the other two use the JSON request
 * path, so only those two turn an empty body into an empty object.
 */
package com.fenvotec.space.android.webapi;

import android.content.Context;

import com.fenvotec.space.android.setting.beans.SettingPrefHelper;

import java.util.HashMap;
import java.util.Map;

public class ProductRegistrationRequestCalls extends RequestCalls {

	public static void registerDevice(String email, String name, String phone,
			String deviceId, RequestCallback callback, Context context) {

		Map<String, String> params = new HashMap<String, String>();
		params.put(RequestKeys.NAME, name);
		params.put(RequestKeys.EMAIL, email);
		params.put(RequestKeys.PHONE, phone);
		// The zipcode field is always sent, as an empty value, rather than left out.
		params.put(RequestKeys.ZIPCODE, "");
		params.put(RequestKeys.PRODUCT_ID, deviceId);
		// Every device registered through this call gets this fixed product type.
		params.put(RequestKeys.PRODUCT_TYPE, "spacepack");
		params.put(RequestKeys.CLIENT_ID, "CLIENT_ID_PLACEHOLDER");
		params.put(RequestKeys.CLIENT_SECRET, "CLIENT_SECRET_PLACEHOLDER");

		// On this path a reply that is not valid JSON still reaches the callback as SUCCESS,
		// wrapping a null object.
		createStringRequest(context, params, SettingPrefHelper.getRegisterUri(),
				RequestKeys.TAG_REGISTER, callback);
	}

	public static void checkIfDeviceRegistered(String deviceId,
			RequestCallback callback, Context context) {

		HashMap<String, String> params = new HashMap<String, String>();
		params.put(RequestKeys.PRODUCT_ID, deviceId);
		params.put(RequestKeys.CLIENT_ID, "CLIENT_ID_PLACEHOLDER");
		params.put(RequestKeys.CLIENT_SECRET, "CLIENT_SECRET_PLACEHOLDER");

		createJsonRequest(context, params,
				SettingPrefHelper.getValidRegUri(),
				RequestKeys.TAG_CHECK_REGISTER, callback);
	}

	public static void unregister(String deviceId, String email,
			RequestCallback callback, Context context) {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put(RequestKeys.PRODUCT_ID, deviceId);
		params.put(RequestKeys.EMAIL, email);
		params.put(RequestKeys.CLIENT_ID, "CLIENT_ID_PLACEHOLDER");
		params.put(RequestKeys.CLIENT_SECRET, "CLIENT_SECRET_PLACEHOLDER");

		createJsonRequest(context, params,
				SettingPrefHelper.getUnRegisterUri(), RequestKeys.TAG_UNREGISTER,
				callback);
	}

}
