// Stand-in for the app's own server, which can't be had here: the XML-RPC methods comms/Server
// calls (POST /xmlrpc.php), answered from accounts and their data kept in memory, on the JDK alone.
// Photo files are not kept: the app puts them on Amazon S3 itself; here they are only media records.
// Start: java stubs/server/appserver/AppServer.java PORT   (prints the URL to give the app)
package appserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.TimeZone;
import java.util.UUID;
import java.util.function.Predicate;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class AppServer
{
	/** A fault reply. */
	public static class Fault extends RuntimeException
	{
		public final int code;

		public Fault(int code, String message)
		{
			super(message);
			this.code = code;
		}
	}

	/** An XML-RPC method: its parameters in, its reply out. */
	public interface Method
	{
		Object call(List<Object> p) throws Exception;
	}

	/**
	 * An account and its synced data. It can sign in as soon as it is made (no activation mail is
	 * sent). Its capabilities start empty and nothing here adds one: every account is a free account.
	 */
	public static class Account
	{
		public final int id;
		public final String username, password, email, name, registered;
		public final Map<String, Boolean> capabilities = new HashMap<>();
		/** _default_meal_slot and the trial starts (_scale_start ...), as getUserData returns them */
		public final Map<String, Object> meta = new HashMap<>();
		/** posts by id: recipes (post_type cheftap-recipe) and media records (attachment) */
		public final Map<Integer, Map<String, Object>> posts = new LinkedHashMap<>();
		public final Map<String, Map<String, Object>> tags = new LinkedHashMap<>();
		/** JSON texts as sent: MealSlots, GroceryProducts, FoodMenus, GroceryLists */
		public final Map<String, String> lists = new HashMap<>();
		/** planned meals by id, each as sent */
		public final Map<String, String> meals = new LinkedHashMap<>();
		public final List<String> urls = new ArrayList<>();
		/** deviceId -> what the device told: getUserData's fields, syncFinished */
		public final Map<String, Map<String, Object>> devices = new HashMap<>();
		/** events recorded: cacheLogin, resendActivation, resetPassword (checkUsername's mail), sendUploadMessage */
		public final List<String> events = new ArrayList<>();
		long changed;

		Account(int id, String username, String password, String email, String name)
		{
			this.id = id;
			this.username = username;
			this.password = password;
			this.email = email;
			this.name = name;
			this.registered = format("yyyy-MM-dd HH:mm:ss", new Date());
		}
	}

	public final Map<String, Method> methods = new HashMap<>();
	public final Map<String, Account> accounts = new HashMap<>();
	/** limits and versions getServerInfo gives, besides current_time */
	public final Map<String, Object> info = new LinkedHashMap<>();
	/** hash -> parsed ingredient JSON, shared by all users */
	public final Map<String, String> parsed = new HashMap<>();
	/** push registrations: deviceId -> cloud type, registration id */
	public final Map<String, List<Object>> pushDevices = new HashMap<>();
	public final List<String> blacklist = new ArrayList<>();
	private final HttpServer m_http;
	private int m_lastId = 0;

	public static void main(String[] args) throws IOException
	{
		System.out.println(new AppServer(Integer.parseInt(args[0])).url());
	}

	/** Starts serving on 127.0.0.1:port (0: a free port). */
	public AppServer(int port) throws IOException
	{
		Object[] limits = {"sync_beta", 0, "app_current_version", 0, "app_min_version", 0, "sync_invite", 0,
				"app_whats_new", "", "app_max_anon", 50, "app_max_free", 100, "sync_span_free", 100080, "sync_span_pro", 5};
		for (int i = 0; i < limits.length; i += 2)
		{
			info.put((String) limits[i], limits[i + 1]);
		}
		addMethods();
		m_http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		m_http.createContext("/xmlrpc.php", this::handle);
		m_http.start();
	}

	public String url()
	{
		return "http://127.0.0.1:" + m_http.getAddress().getPort() + "/xmlrpc.php";
	}

	public void stop()
	{
		m_http.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException
	{
		StringBuilder out = new StringBuilder("<?xml version=\"1.0\"?><methodResponse>");
		try
		{
			Element call = DocumentBuilderFactory.newDefaultInstance().newDocumentBuilder()
					.parse(exchange.getRequestBody()).getDocumentElement();
			List<Object> params = new ArrayList<>();
			for (Element param : children(child(call, "params")))
			{
				params.add(value(child(param, "value")));
			}
			Method method = methods.get(child(call, "methodName").getTextContent().trim());
			if (method == null)
			{
				throw new Fault(-32601, "No such method");
			}
			synchronized (this)
			{
				Object reply = method.call(params);
				write(out.append("<params><param>"), reply).append("</param></params>");
			}
		}
		catch (Exception e)
		{
			Map<String, Object> fault = new HashMap<>();
			fault.put("faultCode", e instanceof Fault ? ((Fault) e).code : -32603);
			fault.put("faultString", String.valueOf(e.getMessage()));
			write(out.append("<fault>"), fault).append("</fault>");
		}
		byte[] bytes = out.append("</methodResponse>").toString().getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
		exchange.sendResponseHeaders(200, bytes.length);
		try (OutputStream body = exchange.getResponseBody())
		{
			body.write(bytes);
		}
	}

	// ---- the methods

	@SuppressWarnings("unchecked")
	private void addMethods()
	{
		methods.put("cheftap.signup", p -> signup((String) p.get(0), (String) p.get(1), (String) p.get(2), (String) p.get(3), (String) p.get(4)));
		methods.put("cheftap.checkLogin", p -> user(p, 0) != null);
		methods.put("cheftap.getUserData", p -> userData(user(p, 0), p));
		methods.put("cheftap.setDefaultMealSlot", p -> done(user(p, 0).meta.put("_default_meal_slot", p.get(2))));
		for (String trial : new String[]{"Scale", "GroceryList", "RelatedRecipes", "Plan"})
		{
			String key = "_" + trial.replaceAll("([a-z])([A-Z])", "$1_$2").toLowerCase() + "_start";
			methods.put("cheftap.set" + trial + "Start", p -> done(user(p, 0).meta.put(key, p.get(2))));
		}
		methods.put("cheftap.cacheLogin", p -> user(p, 0).events.add("cacheLogin"));
		methods.put("cheftap.resendActivation", p -> named((String) p.get(0), 403).events.add("resendActivation"));
		methods.put("cheftap.checkUsername", p -> {
			// unknown: 404, which the forgot-password screen shows; known: the reset mail is sent
			Account a = named((String) p.get(0), 404);
			a.events.add("resetPassword");
			return struct("ID", String.valueOf(a.id), "user_login", a.username, "user_email", a.email);
		});
		methods.put("cheftap.getServerInfo", p -> {
			Map<String, Object> reply = new LinkedHashMap<>(info);
			reply.put("current_time", now());
			return reply;
		});
		methods.put("cheftap.getBlacklist", p -> String.join("\n", blacklist));
		methods.put("cheftap.registerCloudDevice", p -> done(pushDevices.put((String) p.get(2), p.subList(3, 5))));
		methods.put("cheftap.syncFinished", p -> done(device(user(p, 0), (String) p.get(2)).put("sync_finished", struct("time", now(), "sent", p.get(3)))));
		methods.put("cheftap.getDeveloperPayload", p -> "user-" + user(p, 0).id);
		// no store here: no purchase is ever verified, so no account turns pro
		methods.put("cheftap.verifySignature", p -> {
			user(p, 0);
			return false;
		});
		// WordPress names this flag isAdmin and gives the site title as blogName; here the key is
		// is_admin and blogName is the username.
		methods.put("wp.getUsersBlogs", p -> new Object[]{struct("blogid", "1", "is_admin", false,
				"blogName", user(p, 0).username, "url", url().replace("/xmlrpc.php", "/"), "xmlrpc", url())});
		methods.put("cheftap.needsSync", p -> user(p, 1).changed >= (Integer) p.get(3));

		// recipes
		methods.put("cheftap.getRecipeCount", p -> posts(user(p, 0), "cheftap-recipe", false).size());
		methods.put("cheftap.getSyncList", p -> page(syncItems(user(p, 0), q -> secs(q) >= (Integer) p.get(4)), (Integer) p.get(3)));
		methods.put("cheftap.checkHash", p -> syncItems(user(p, 0), q -> p.get(2).equals(q.get("hash"))));
		methods.put("wp.newPost", p -> newPost(user(p, 1), (Map<String, Object>) p.get(3)));
		methods.put("wp.editPost", p -> edit(user(p, 1), p.get(3), (Map<String, Object>) p.get(4)));
		methods.put("wp.getPost", p -> {
			Map<String, Object> post = new LinkedHashMap<>(post(user(p, 1), p.get(3)));
			List<Object> fields = new ArrayList<>();
			for (String key : new String[]{"json", "public_guid"})
			{
				if (post.containsKey(key))
				{
					// Only these two keys are returned, each without the id that WordPress gives
					// every custom field.
					fields.add(struct("key", key, "value", post.get(key)));
				}
			}
			post.put("custom_fields", fields);
			return post;
		});
		methods.put("cheftap.updateRecipeMeta", p -> edit(user(p, 0), p.get(2), struct("date_created", p.get(3), "date_viewed", p.get(4),
				"date_prepared", p.get(5), "favorite", p.get(6), "main_media", p.get(7), "json", p.get(8), "hash", p.get(9))));
		methods.put("cheftap.tagRecipe", p -> edit(user(p, 0), p.get(2), struct("tags", p.get(3))));
		methods.put("cheftap.deleteRecipes", p -> {
			// deleting a deleted recipe again does nothing
			Map<String, Object> post = user(p, 1).posts.get(p.get(3));
			return post != null && !live(post) || edit(user(p, 1), p.get(3), struct("date_deleted", now()));
		});
		methods.put("cheftap.makeRecipePublic", p -> post(user(p, 0), p.get(2)).computeIfAbsent("public_guid", k -> UUID.randomUUID().toString()));
		methods.put("cheftap.getRecipeLink", p -> post(user(p, 0), p.get(2)).get("link"));
		methods.put("cheftap.getRecipeByUrl", p -> {
			for (Account a : accounts.values())
			{
				for (Map<String, Object> post : posts(a, "cheftap-recipe", false))
				{
					if (post.containsKey("public_guid") && p.get(0).equals(post.get("link")))
					{
						return methods.get("wp.getPost").call(List.of(1, a.username, a.password, id(post)));
					}
				}
			}
			throw new Fault(404, "No such recipe");
		});

		// tags, lists, meals, clip URLs, parsed ingredients
		methods.put("cheftap.getUserTags", p -> {
			List<Object> tags = new ArrayList<>();
			for (Map<String, Object> tag : user(p, 0).tags.values())
			{
				Map<String, Object> reply = new LinkedHashMap<>(tag);
				for (String date : new String[]{"date_created", "date_modified", "date_deleted"})
				{
					reply.put(date, tag.containsKey(date) ? parse((String) tag.get(date)) : new Date(0));
				}
				tags.add(reply);
			}
			return tags;
		});
		methods.put("cheftap.updateTag", p -> {
			Map<String, Object> tag = (Map<String, Object>) p.get(2);
			return done(touch(user(p, 0)).tags.put((String) tag.get("id"), tag));
		});
		for (String kind : new String[]{"MealSlots", "GroceryProducts", "FoodMenus", "GroceryLists"})
		{
			methods.put("cheftap.get" + kind, p -> user(p, 0).lists.getOrDefault(kind, ""));
			methods.put("cheftap.update" + kind, p -> done(touch(user(p, 0)).lists.put(kind, (String) p.get(2))));
		}
		methods.put("cheftap.getMeals", p -> {
			List<String> meals = new ArrayList<>(user(p, 0).meals.values());
			meals.removeIf(meal -> member(meal, "date_modified").compareTo((String) p.get(2)) < 0);
			return "[" + String.join(",", meals) + "]";
		});
		methods.put("cheftap.updateMeals", p -> {
			Account a = touch(user(p, 0));
			for (String meal : parts((String) p.get(2)))
			{
				a.meals.put(member(meal, "id"), meal);
			}
			return true;
		});
		methods.put("cheftap.getUrlList", p -> new ArrayList<>(user(p, 0).urls));
		methods.put("cheftap.clearUrlList", p -> {
			user(p, 0).urls.clear();
			return true;
		});
		methods.put("cheftap.getParsedIngredients", p -> {
			user(p, 0);
			Map<String, Object> found = new HashMap<>();
			for (Object hash : (List<Object>) p.get(2))
			{
				if (parsed.containsKey(hash))
				{
					found.put((String) hash, parsed.get(hash));
				}
			}
			return found;
		});
		methods.put("cheftap.updateParsedIngredient", p -> done(user(p, 0), parsed.put((String) p.get(2), (String) p.get(3))));

		// media records of the photos the app put on S3
		methods.put("cheftap.addMediaInfo", p -> {
			Account a = user(p, 1);
			Map<String, Object> size = (Map<String, Object>) p.get(5);
			String name = (String) size.get("name");
			String link = "https://media.recipes.example/wp-content/uploads/" + a.username + "/" + name;
			Map<String, Object> media = struct("post_type", "attachment", "post_status", "inherit", "post_title", name,
					"post_parent", p.get(3), "is_main", p.get(4), "src", new Object[]{link, size.get("width"), size.get("height")});
			return media(a, name).map(old -> (Object) edit(a, id(old), media)).orElseGet(() -> newPost(a, media));
		});
		methods.put("cheftap.getMediaId", p -> media(user(p, 0), p.get(2) + ".png").map(AppServer::id).orElse(-1));
		methods.put("cheftap.getMediaLink", p -> media(user(p, 0), p.get(2) + ".png").map(m -> ((Object[]) m.get("src"))[0]).orElse(""));
		methods.put("cheftap.refreshMediaItem", p -> Optional.ofNullable(user(p, 1).posts.get(p.get(3)))
				.or(() -> media(user(p, 1), (String) p.get(5))).map(m -> (Object) m).orElse(false));
		methods.put("cheftap.getMedia", p -> page(wrap(posts(user(p, 1), "attachment", true), q -> secs(q) >= (Integer) p.get(5)), (Integer) p.get(3)));
		methods.put("cheftap.getMediaCount", p -> posts(user(p, 0), "attachment", false).size());
		methods.put("cheftap.getMediaOrphans", p -> wrap(posts(user(p, 0), "attachment", false), q -> posts(user(p, 0), "cheftap-recipe", false)
				.stream().noneMatch(r -> r.get("post_id").equals(q.get("post_parent")))));
		methods.put("cheftap.setOrphanMediaParents", p -> {
			for (Map.Entry<String, Object> e : ((Map<String, Object>) p.get(2)).entrySet())
			{
				edit(user(p, 0), Integer.valueOf(e.getKey()), (Map<String, Object>) e.getValue());
			}
			return true;
		});
		methods.put("cheftap.deleteMedia", p -> edit(user(p, 1), p.get(3), struct("post_status", "trash")));
		methods.put("cheftap.deleteMediaPermanently", p -> {
			if (touch(user(p, 1)).posts.remove(p.get(3)) == null)
			{
				throw new Fault(404, "Invalid post ID.");
			}
			return true;
		});
		methods.put("cheftap.sendUploadMessage", p -> user(p, 0).events.add("sendUploadMessage " + p.get(2)));
	}

	/** A new post of the account, its id as a string. */
	private String newPost(Account a, Map<String, Object> fields)
	{
		// Posts start private here; WordPress's wp.newPost defaults post_status to draft when the
		// content gives none.
		Map<String, Object> post = struct("post_id", String.valueOf(++m_lastId), "post_status", "private", "post_parent", "0",
				"post_date_gmt", new Date(), "link", url().replace("xmlrpc.php", "?p=" + m_lastId), "date_deleted", 0);
		a.posts.put(m_lastId, post);
		edit(a, m_lastId, fields);
		return (String) post.get("post_id");
	}

	/** Sets the fields of a live post, which is modified now. */
	private static boolean edit(Account a, Object id, Map<String, Object> fields)
	{
		Map<String, Object> post = post(a, id);
		post.putAll(fields);
		post.put("post_parent", String.valueOf(post.get("post_parent")));
		post.put("post_modified_gmt", new Date(touch(a).changed * 1000L));
		return true;
	}

	private Map<String, Object> signup(String name, String email, String username, String password, String confirm)
	{
		boolean emailOk = email.trim().length() > 0 && accounts.values().stream().noneMatch(a -> a.email.equalsIgnoreCase(email));
		boolean usernameOk = username.length() > 0 && !username.contains(" ") && !accounts.containsKey(username.toLowerCase());
		boolean passwordOk = password.length() > 0 && password.equals(confirm);
		if (emailOk && usernameOk && passwordOk)
		{
			accounts.put(username.toLowerCase(), new Account(1000 + accounts.size(), username, password, email, name));
		}
		return struct("email_ok", emailOk, "username_ok", usernameOk, "password_ok", passwordOk);
	}

	private Map<String, Object> userData(Account a, List<Object> p)
	{
		String[] keys = {"label", "brand", "device", "manufacturer", "product", "model", "installer", "sdk", "carrier",
				"country", "network", "version"};
		for (int i = 0; i < keys.length; i++)
		{
			device(a, (String) p.get(2)).put(keys[i], p.get(i + 3));
		}
		String[] names = (a.name + " ").split(" ", 2);
		Map<String, Object> user = struct("id", a.id, "username", a.username, "display_name", a.name, "first_name", names[0],
				"last_name", names[1].trim(), "bio", "", "email", a.email, "nickname", a.username, "nicename", a.username.toLowerCase(),
				"url", "", "registered", a.registered, "aws_identity_pool", "", "aws_id", "", "aws_token", "", "aws_token_expiry", 0,
				"capabilities", a.capabilities, "current_time", now());
		user.putAll(a.meta);
		return user;
	}

	/** The account of the username and password at p[i], p[i + 1]; fault 403 when they don't match. */
	private Account user(List<Object> p, int i)
	{
		Account a = accounts.get(String.valueOf(p.get(i)).toLowerCase());
		if (a == null || !a.password.equals(p.get(i + 1)))
		{
			throw new Fault(403, "Incorrect username or password.");
		}
		return a;
	}

	/** The account of a username or email; the fault code given for an unknown one. */
	private Account named(String name, int fault)
	{
		for (Account a : accounts.values())
		{
			if (a.username.equalsIgnoreCase(name) || a.email.equalsIgnoreCase(name))
			{
				return a;
			}
		}
		throw new Fault(fault, "Unknown user.");
	}

	private static Map<String, Object> device(Account a, String id)
	{
		return a.devices.computeIfAbsent(id, k -> new HashMap<>());
	}

	/** A live post of the account (not deleted); fault 404 otherwise. */
	private static Map<String, Object> post(Account a, Object id)
	{
		Map<String, Object> post = a.posts.get(id);
		if (post == null || !live(post))
		{
			throw new Fault(404, "Invalid post ID.");
		}
		return post;
	}

	/** The account's posts of a type, with the deleted ones or not. */
	private static List<Map<String, Object>> posts(Account a, String type, boolean deleted)
	{
		List<Map<String, Object>> posts = new ArrayList<>();
		for (Map<String, Object> post : a.posts.values())
		{
			if (type.equals(post.get("post_type")) && (deleted || live(post)))
			{
				posts.add(post);
			}
		}
		return posts;
	}

	/** Neither a deleted recipe nor a media record in the trash. */
	private static boolean live(Map<String, Object> post)
	{
		return Integer.valueOf(0).equals(post.get("date_deleted")) && !"trash".equals(post.get("post_status"));
	}

	private static Optional<Map<String, Object>> media(Account a, String name)
	{
		return posts(a, "attachment", false).stream().filter(m -> name.equals(m.get("post_title"))).findFirst();
	}

	/** The recipes that pass, as sync list items. */
	private static List<Object> syncItems(Account a, Predicate<Map<String, Object>> pass)
	{
		List<Object> items = new ArrayList<>();
		for (Map<String, Object> post : posts(a, "cheftap-recipe", true))
		{
			if (pass.test(post))
			{
				items.add(struct("post_id", id(post), "last_modified", secs(post),
						"date_deleted", post.get("date_deleted")));
			}
		}
		return items;
	}

	/** The media records that pass, each in an array of its own, as getMedia gives them. */
	private static List<Object> wrap(List<Map<String, Object>> media, Predicate<Map<String, Object>> pass)
	{
		List<Object> items = new ArrayList<>();
		media.stream().filter(pass).forEach(m -> items.add(new Object[]{m}));
		return items;
	}

	/** Page 1, 2 ... of 50 items; past the end, none. */
	private static Object[] page(List<Object> items, int page)
	{
		return items.subList(Math.min(items.size(), (page - 1) * 50), Math.min(items.size(), page * 50)).toArray();
	}

	/** Marks the account's data changed now. */
	private static Account touch(Account a)
	{
		a.changed = now();
		return a;
	}

	/** The reply of a method whose results the app doesn't read. */
	private static boolean done(Object... results)
	{
		return true;
	}

	private static Integer id(Map<String, Object> post)
	{
		return Integer.valueOf((String) post.get("post_id"));
	}

	private static int secs(Map<String, Object> post)
	{
		return (int) (((Date) post.get("post_modified_gmt")).getTime() / 1000);
	}

	private static int now()
	{
		return (int) (System.currentTimeMillis() / 1000);
	}

	private static Map<String, Object> struct(Object... pairs)
	{
		Map<String, Object> map = new LinkedHashMap<>();
		for (int i = 0; i < pairs.length; i += 2)
		{
			map.put((String) pairs[i], pairs[i + 1]);
		}
		return map;
	}

	// ---- JSON: the top-level parts of an array or object text, and an object's member

	static List<String> parts(String json)
	{
		List<String> parts = new ArrayList<>();
		int depth = 0, start = 1;
		boolean quoted = false;
		for (int i = 0; i < json.length(); i++)
		{
			char c = json.charAt(i);
			if (quoted)
			{
				i += c == '\\' ? 1 : 0;
				quoted = c != '"';
			}
			else if (c == '"')
			{
				quoted = true;
			}
			else if (c == '[' || c == '{')
			{
				depth++;
			}
			else if ((c == ',' && depth == 1) || ((c == ']' || c == '}') && --depth == 0))
			{
				if (json.substring(start, i).trim().length() > 0)
				{
					parts.add(json.substring(start, i).trim());
				}
				start = i + 1;
			}
		}
		return parts;
	}

	/** A string or number member of a JSON object, "" when it has none. */
	static String member(String object, String name)
	{
		for (String part : parts(object))
		{
			if (part.startsWith("\"" + name + "\""))
			{
				return part.substring(part.indexOf(':') + 1).trim().replaceAll("^\"|\"$", "");
			}
		}
		return "";
	}

	// ---- XML-RPC values

	private static List<Element> children(Element parent)
	{
		List<Element> children = new ArrayList<>();
		for (Node n = parent == null ? null : parent.getFirstChild(); n != null; n = n.getNextSibling())
		{
			if (n instanceof Element)
			{
				children.add((Element) n);
			}
		}
		return children;
	}

	private static Element child(Element parent, String name)
	{
		return children(parent).stream().filter(e -> e.getTagName().equals(name)).findFirst().orElse(null);
	}

	private static Object value(Element value) throws Exception
	{
		if (children(value).isEmpty())
		{
			return value.getTextContent();
		}
		Element typed = children(value).get(0);
		String text = typed.getTextContent();
		switch (typed.getTagName())
		{
		case "i4":
		case "int":
			return Integer.valueOf(text.trim());
		case "i8":
			return Long.valueOf(text.trim());
		case "boolean":
			return text.trim().equals("1") || text.trim().equalsIgnoreCase("true");
		case "double":
			return Double.valueOf(text.trim());
		case "dateTime.iso8601":
			SimpleDateFormat format = new SimpleDateFormat(text.contains("-") ? "yyyy-MM-dd'T'HH:mm:ss" : "yyyyMMdd'T'HH:mm:ss");
			if (text.trim().endsWith("Z"))
			{
				format.setTimeZone(TimeZone.getTimeZone("UTC"));
			}
			return format.parse(text.trim());
		case "base64":
			return Base64.getMimeDecoder().decode(text.trim());
		case "nil":
			return null;
		case "struct":
			Map<String, Object> struct = new LinkedHashMap<>();
			for (Element member : children(typed))
			{
				struct.put(child(member, "name").getTextContent(), value(child(member, "value")));
			}
			return struct;
		case "array":
			List<Object> array = new ArrayList<>();
			for (Element item : children(child(typed, "data")))
			{
				array.add(value(item));
			}
			return array;
		default:
			return text;
		}
	}

	private static StringBuilder write(StringBuilder out, Object v)
	{
		out.append("<value>");
		if (v == null)
		{
			out.append("<nil/>");
		}
		else if (v instanceof Integer || v instanceof Long || v instanceof Boolean || v instanceof Double)
		{
			String type = v instanceof Integer ? "int" : v instanceof Long ? "i8" : v instanceof Boolean ? "boolean" : "double";
			out.append('<').append(type).append('>').append(v instanceof Boolean ? ((Boolean) v ? 1 : 0) : v).append("</").append(type).append('>');
		}
		else if (v instanceof Date)
		{
			out.append("<dateTime.iso8601>").append(format("yyyyMMdd'T'HH:mm:ss'Z'", (Date) v)).append("</dateTime.iso8601>");
		}
		else if (v instanceof byte[])
		{
			out.append("<base64>").append(Base64.getEncoder().encodeToString((byte[]) v)).append("</base64>");
		}
		else if (v instanceof Map)
		{
			out.append("<struct>");
			for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet())
			{
				write(out.append("<member><name>").append(escape(e.getKey())).append("</name>"), e.getValue()).append("</member>");
			}
			out.append("</struct>");
		}
		else if (v instanceof Collection || v instanceof Object[])
		{
			out.append("<array><data>");
			for (Object item : v instanceof Object[] ? Arrays.asList((Object[]) v) : (Collection<?>) v)
			{
				write(out, item);
			}
			out.append("</data></array>");
		}
		else
		{
			out.append("<string>").append(escape(v)).append("</string>");
		}
		return out.append("</value>");
	}

	private static String escape(Object text)
	{
		return String.valueOf(text).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	private static String format(String pattern, Date date)
	{
		SimpleDateFormat format = new SimpleDateFormat(pattern);
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		return format.format(date);
	}

	/** A "yyyy-MM-dd HH:mm:ss" UTC time, as the app sends them. */
	private static Date parse(String wpTime) throws Exception
	{
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		return format.parse(wpTime);
	}
}
