/*
 * Turns an Apache HttpClient response into its full body text by passing its entity to
 * EntityUtils.toString, and lets any IOException from reading the body go to the caller.
 */
package com.zalverex.lrpartsapp;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;

// Reads a webapi reply for WSHelper.
public class HttpHelper {
	public static String request(HttpResponse response) throws IOException
	{
		// The reply's body as text.
		return EntityUtils.toString(response.getEntity());
	}
}
