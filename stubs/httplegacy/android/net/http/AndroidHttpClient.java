// Stand-in for android.net.http.AndroidHttpClient of the platform's org.apache.http.legacy
// library, which the SDK the build runs on no longer holds: an Apache HttpClient that sends the
// given user agent.
package android.net.http;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;

public final class AndroidHttpClient
{
	private final CloseableHttpClient m_client;

	private AndroidHttpClient(String userAgent)
	{
		m_client = HttpClients.custom().setUserAgent(userAgent).build();
	}

	public static AndroidHttpClient newInstance(String userAgent)
	{
		return new AndroidHttpClient(userAgent);
	}

	public HttpResponse execute(HttpUriRequest request) throws IOException
	{
		return m_client.execute(request);
	}

	public void close()
	{
		try
		{
			m_client.close();
		}
		catch (IOException e)
		{
			// nothing left to release
		}
	}
}
