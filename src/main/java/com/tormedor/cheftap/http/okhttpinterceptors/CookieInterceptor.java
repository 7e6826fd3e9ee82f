package com.tormedor.cheftap.http.okhttpinterceptors;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Response;

/**
 * Sends every request with the given cookie string (e.g. the page's cookies, for an image the
 * page loads) as its Cookie header.
 */
public class CookieInterceptor implements Interceptor
{
	private final String m_cookie;

	public CookieInterceptor(String cookie)
	{
		m_cookie = cookie;
	}

	@Override
	public Response intercept(Chain chain) throws IOException
	{
		return chain.proceed(chain.request().newBuilder().header("Cookie", m_cookie).build());
	}
}
