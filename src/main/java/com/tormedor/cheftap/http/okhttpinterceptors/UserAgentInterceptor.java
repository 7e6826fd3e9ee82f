package com.tormedor.cheftap.http.okhttpinterceptors;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Response;

/**
 * Sends every request with the given User-Agent, in place of OkHttp's own.
 */
public class UserAgentInterceptor implements Interceptor
{
	private final String m_userAgent;

	public UserAgentInterceptor(String userAgent)
	{
		m_userAgent = userAgent;
	}

	@Override
	public Response intercept(Chain chain) throws IOException
	{
		return chain.proceed(chain.request().newBuilder().header("User-Agent", m_userAgent).build());
	}
}
