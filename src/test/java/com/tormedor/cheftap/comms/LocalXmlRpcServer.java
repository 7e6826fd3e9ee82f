package com.tormedor.cheftap.comms;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

import com.sun.net.httpserver.HttpServer;
import com.tormedor.cheftap.authenticator.AuthConstants;
import com.tormedor.cheftap.authenticator.Authenticator;
import com.tormedor.cheftap.constants.Preferences;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Test helper: an XML-RPC server on 127.0.0.1 with canned answers per method, which the app reaches
 * through the setting "server_url". An answer is a value (Integer, String, Boolean, Date, Map,
 * Object[]), a {@link Fault}, or a Function of the request body giving one. Methods without an
 * answer get a fault; every call's method and body are kept.
 */
public class LocalXmlRpcServer
{
	public static class Fault
	{
		final int code;

		public Fault(int code)
		{
			this.code = code;
		}
	}

	public final Map<String, Object> answers = new ConcurrentHashMap<>();
	public final List<String[]> calls = Collections.synchronizedList(new ArrayList<>());
	private final HttpServer m_server;

	public LocalXmlRpcServer(Context context) throws Exception
	{
		m_server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		m_server.createContext("/xmlrpc.php", exchange -> {
			String body = read(exchange.getRequestBody());
			Matcher m = Pattern.compile("<methodName>(.*?)</methodName>").matcher(body);
			String method = m.find() ? m.group(1) : "";
			calls.add(new String[]{method, body});
			Object answer = answers.containsKey(method) ? answers.get(method) : new Fault(-32601);
			if (answer instanceof Function)
			{
				answer = ((Function<String, Object>) answer).apply(body);
			}
			StringBuilder out = new StringBuilder("<?xml version=\"1.0\"?><methodResponse>");
			if (answer instanceof Fault)
			{
				Map<String, Object> fault = new HashMap<>();
				fault.put("faultCode", ((Fault) answer).code);
				fault.put("faultString", "fault " + ((Fault) answer).code);
				value(out.append("<fault>"), fault).append("</fault>");
			}
			else
			{
				value(out.append("<params><param>"), answer).append("</param></params>");
			}
			byte[] bytes = out.append("</methodResponse>").toString().getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().set("Content-Type", "text/xml");
			exchange.sendResponseHeaders(200, bytes.length);
			try (OutputStream os = exchange.getResponseBody())
			{
				os.write(bytes);
			}
		});
		m_server.start();
		Preferences.getDefaultSharedPreferences(context, true).edit()
				.putString("server_url", "http://127.0.0.1:" + m_server.getAddress().getPort() + "/xmlrpc.php").commit();
	}

	public void stop()
	{
		m_server.stop(0);
	}

	/** The bodies of the calls of this method, in order. */
	public List<String> bodies(String method)
	{
		List<String> bodies = new ArrayList<>();
		synchronized (calls)
		{
			for (String[] call : calls)
			{
				if (call[0].equals(method))
				{
					bodies.add(call[1]);
				}
			}
		}
		return bodies;
	}

	/** A struct of key/value pairs. */
	public static Map<String, Object> struct(Object... pairs)
	{
		Map<String, Object> map = new HashMap<>();
		for (int i = 0; i < pairs.length; i += 2)
		{
			map.put((String) pairs[i], pairs[i + 1]);
		}
		return map;
	}

	/**
	 * getUserData's answer for a user with these capabilities, and the current time; the other
	 * servers' answers a sign-in needs (getServerInfo, getRecipeCount).
	 */
	public void answerUser(String username, Map<String, Object> capabilities)
	{
		int now = (int) (System.currentTimeMillis() / 1000);
		answers.put("cheftap.checkLogin", true);
		answers.put("cheftap.getRecipeCount", 0);
		answers.put("cheftap.getUserData", struct("id", username.hashCode() & 0xffff, "username", username, "display_name", username,
				"first_name", "", "last_name", "", "bio", "", "email", username + "@mail.example", "nickname", username,
				"nicename", username, "url", "", "registered", "2020-01-02 03:04:05", "aws_identity_pool", "",
				"aws_id", "", "aws_token", "", "aws_token_expiry", now + 3600, "_default_meal_slot", "1",
				"capabilities", capabilities, "current_time", now));
		answers.put("cheftap.getServerInfo", struct("sync_beta", 0, "app_current_version", 0, "app_min_version", 0,
				"sync_invite", 0, "app_whats_new", "", "app_max_anon", 50, "app_max_free", 100, "sync_span_free", 100080,
				"sync_span_pro", 5, "current_time", now));
	}

	/**
	 * Signed in as SigninActivity leaves it (the server answering for the user): the user in
	 * users.db and current, the account with its password, and the token the authenticator gives.
	 */
	public Account signIn(Context context, String username, String password) throws Exception
	{
		new Server(context, username, password).checkLogin();
		Account account = new Account(username, AuthConstants.ACCOUNT_TYPE);
		AccountManager accounts = AccountManager.get(context);
		accounts.addAccountExplicitly(account, password, null);
		// the system asks the authenticator for the token
		accounts.setAuthToken(account, AuthConstants.AUTHTOKEN_TYPE, new Authenticator(context)
				.getAuthToken(null, account, AuthConstants.AUTHTOKEN_TYPE, null).getString(AccountManager.KEY_AUTHTOKEN));
		return account;
	}

	private static String read(InputStream in) throws java.io.IOException
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		in.transferTo(bytes);
		return bytes.toString(StandardCharsets.UTF_8);
	}

	private static StringBuilder value(StringBuilder out, Object v)
	{
		out.append("<value>");
		if (v instanceof Integer)
		{
			out.append("<int>").append(v).append("</int>");
		}
		else if (v instanceof Boolean)
		{
			out.append("<boolean>").append((Boolean) v ? 1 : 0).append("</boolean>");
		}
		else if (v instanceof Date)
		{
			java.text.SimpleDateFormat format = new java.text.SimpleDateFormat("yyyyMMdd'T'HH:mm:ss'Z'");
			format.setTimeZone(java.util.TimeZone.getTimeZone("UTC"));
			out.append("<dateTime.iso8601>").append(format.format((Date) v)).append("</dateTime.iso8601>");
		}
		else if (v instanceof Map)
		{
			out.append("<struct>");
			for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet())
			{
				value(out.append("<member><name>").append(e.getKey()).append("</name>"), e.getValue()).append("</member>");
			}
			out.append("</struct>");
		}
		else if (v instanceof Object[])
		{
			out.append("<array><data>");
			for (Object item : (Object[]) v)
			{
				value(out, item);
			}
			out.append("</data></array>");
		}
		else if (v != null)
		{
			out.append("<string>").append(String.valueOf(v).replace("&", "&amp;").replace("<", "&lt;")).append("</string>");
		}
		else
		{
			out.append("<nil/>");
		}
		return out.append("</value>");
	}
}
