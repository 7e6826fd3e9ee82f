/*
 * Checks the feed path from channels stored in feed.db, through FeedService's fetch and parse, to
 * the grid of FeedListActivity. It also tests RSSHandler's parsing on its own and two
 * FeedListAdapter cases. The first test uses ImportDriver's helpers to serve one RSS document from
 * an HttpServer on this machine. It points the first stored channel at that server and marks every
 * other channel as just synced, so only that channel is fetched. The other tests work directly on
 * feed.db, the handler or the adapter, after setUp resets static state.
 */
package com.tormedor.cheftap.ui.feeds;

import static com.tormedor.cheftap.importer.services.ImportDriver.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;
import com.tormedor.cheftap.TestStatics;
import com.tormedor.cheftap.beta.R;
import com.tormedor.cheftap.db.FeedDBAdapter;
import com.tormedor.cheftap.utils.DBTime;

import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import javax.xml.parsers.SAXParserFactory;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.xml.sax.InputSource;

/**
 * RSS feeds: feed.db starts with the channels of assets/db/feeds.txt; FeedService fetches each
 * channel that is due, here one moved to a server on this machine, parses it and saves its
 * articles, which FeedListActivity then shows under the channel's name.
 */
@RunWith(RobolectricTestRunner.class)
public class FeedServiceTest
{
	@Before
	public void setUp() throws Exception
	{
		TestStatics.reset();
	}

	/**
	 * One channel with a title, a CDATA description that holds markup, an image block with its own
	 * title and link, and two items. The image's nested title must not replace the channel title,
	 * and the CDATA text must be kept with its tags as written.
	 */
	private static final String RSS = "<?xml version=\"1.0\"?><rss version=\"2.0\"><channel>"
			+ "<title>Local Kitchen</title><link>http://127.0.0.1/</link><description><![CDATA[Soups <b>and</b> bread]]></description>"
			+ "<image><title>Logo</title><link>http://127.0.0.1/logo</link><url>http://127.0.0.1/logo.png</url></image>"
			+ "<item><title>Barley stew</title><link>http://127.0.0.1/stew</link><description>Warm</description></item>"
			+ "<item><title>Rye bread</title><link>http://127.0.0.1/bread</link><description>Crusty</description></item>"
			+ "</channel></rss>";

	@Test
	public void dueChannelIsFetchedAndShown() throws Exception
	{
		// today's date on the device clock, so that channels never synced are due
		SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
		// server(), serve() and base() come from ImportDriver; base(server) gives the address the
		// first channel is pointed at.
		HttpServer server = server();
		serve(server, "/feed.xml", "application/rss+xml", RSS.getBytes(StandardCharsets.UTF_8));
		FeedDBAdapter db = FeedDBAdapter.getInstance(context());
		ArrayList<RSSChannel> channels = db.getChannels();
		// The seeded list holds five channels, and the first one starts on an https address, which
		// the loop replaces.
		assertEquals(5, channels.size());
		RSSChannel local = channels.get(0);
		assertTrue(local.feedUrl, local.feedUrl.startsWith("https://"));
		for (RSSChannel channel : channels)
		{
			// the first channel is moved to this machine; the others were synced just now, so are not due
			if (channel == local)
			{
				channel.feedUrl = base(server) + "/feed.xml";
			}
			else
			{
				// A new DBTime is now, so these channels count as synced just now and the service
				// skips them as not due.
				channel.lastSync = new DBTime();
			}
			// Each channel is written back, so the service reads the new address and the sync
			// times from feed.db rather than from these objects.
			db.saveChannel(channel);
		}

		// startCommand(0, 1) delivers the start intent with flags 0 and start id 1. The fetch then
		// runs on other threads, so the test polls feed.db until both items are there.
		FeedService service = Robolectric.buildService(FeedService.class, new Intent(context(), FeedService.class))
				.create().startCommand(0, 1).get();
		await(() -> db.getItems().size() == 2);
		// the network goes before the favicon step, whose icons come from an outside host
		shadowOf((ConnectivityManager) service.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		server.stop(0);

		// The stored channel takes the parsed title rather than the image block's title, and its
		// description keeps the markup from the CDATA section.
		RSSChannel saved = db.getChannels().get(0);
		assertEquals("Local Kitchen", saved.title);
		assertEquals("Soups <b>and</b> bread", saved.description);

		FeedListActivity list = Robolectric.buildActivity(FeedListActivity.class).setup().get();
		GridView grid = list.findViewById(R.id.feed_grid);
		// The grid has one more entry than the two saved items, and the first item sits at
		// position 1.
		assertEquals(3, grid.getAdapter().getCount());
		View stew = grid.getAdapter().getView(1, null, grid);
		assertEquals("Barley stew", ((TextView) stew.findViewById(R.id.title)).getText().toString());
		// Each cell also shows the name of the channel its article came from.
		assertEquals("Local Kitchen", ((TextView) stew.findViewById(R.id.blog_title)).getText().toString());
	}

	@Test
	public void channelTagsAroundTheItemsStayTheChannels() throws Exception
	{
		// Channel tags placed around the items: the description comes first, the image carries its
		// own description, and the title comes after the item. The handler must give the outer
		// tags to the channel, and the image's description must not replace the channel's.
		String rss = "<?xml version=\"1.0\"?><rss version=\"2.0\"><channel><description>Soups</description>"
				+ "<image><url>http://127.0.0.1/logo.png</url><description>Our logo</description></image>"
				+ "<item><title>Barley stew</title><link>http://127.0.0.1/stew</link></item>"
				+ "<title>Local Kitchen</title></channel></rss>";
		RSSChannel channel = new RSSChannel();
		RSSHandler handler = new RSSHandler(channel);
		// A plain SAX parser feeds RSSHandler directly, with no service, network or database
		// involved.
		SAXParserFactory.newInstance().newSAXParser().parse(new InputSource(new StringReader(rss)), handler);
		assertEquals("Local Kitchen", channel.title);
		assertEquals("Soups", channel.description);
		assertEquals("Barley stew", handler.getItems().get(0).title);
	}

	@Test
	public void gridFollowsSyncsAfterTheScreenComesBack()
	{
		// Setup followed by pause and resume is the screen being left and shown again. The grid
		// must still answer the sync-finished broadcast afterwards.
		ActivityController<FeedListActivity> controller = Robolectric.buildActivity(FeedListActivity.class).setup();
		controller.pause().resume();
		RSSItem item = new RSSItem();
		item.title = "Barley stew";
		FeedDBAdapter.getInstance(context()).saveItem(item);
		// Sends the service's finish action by hand; idling the main looper delivers it and lets
		// the grid reload from feed.db.
		context().sendBroadcast(new Intent("com.tormedor.cheftap.feed_sync_finished"));
		shadowOf(Looper.getMainLooper()).idle();
		GridView grid = controller.get().findViewById(R.id.feed_grid);
		// One saved item gives two grid entries, the same one-more-than-items count as in the
		// first test.
		assertEquals(2, grid.getAdapter().getCount());
	}

	@Test
	public void reusedCellDropsTheEarlierPhoto()
	{
		RSSItem stew = new RSSItem();
		stew.description = "<img src=\"http://127.0.0.1:9/stew.png\">";
		FeedListAdapter adapter = new FeedListAdapter(new ArrayList<>(Arrays.asList(stew, new RSSItem())), new HashMap<>());
		GridView grid = new GridView(context());
		// Positions start at 1 for items, so position 1 is the stew with a photo and position 2 is
		// the empty item.
		View cell = adapter.getView(1, null, grid);
		ImageView image = cell.findViewById(R.id.image);
		// the loader has drawn the stew's photo
		image.setImageDrawable(new BitmapDrawable(context().getResources(), Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888)));
		// The stew's cell is reused for the item without a photo, and adapter.shutdown() is called
		// before the check.
		adapter.getView(2, cell, grid);
		adapter.shutdown();
		// The reused cell must still hold a BitmapDrawable, but one without a bitmap, so the
		// stew's photo is no longer shown.
		assertNull(((BitmapDrawable) image.getDrawable()).getBitmap());
	}
}
