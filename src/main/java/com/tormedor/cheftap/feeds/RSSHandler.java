package com.tormedor.cheftap.feeds;

import com.tormedor.cheftap.logging.Log;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * A class for handling the RSS feed.
 */
public class RSSHandler extends DefaultHandler
{
	/**
	 * Buffer for the text of the element being parsed; it is cleared at every start tag, so it
	 * holds only the text since the most recent start tag.
	 */
	private static final String LOG_TAG = "RSSHandler";

	private RSSItem m_item;				// current RSS ITEM
	private RSSChannel m_channel;		// Channel Information
	private StringBuilder m_stringBuilder; 	// characters
	private ArrayList<RSSItem> m_items;	// collection of articles in the feed

	private boolean m_inImageTag;	// Parsing the image tag

	/**
	 * Constructor
	 */
	public RSSHandler() {
		m_channel = null;
		m_item = null;
		m_stringBuilder = new StringBuilder();
		m_items = new ArrayList<>();
		m_inImageTag = false;
	}

	/**
	 * Constructor.  Pass in an RSSChannel to populate with data from the
	 * 	XML.
	 *
	 * @param channel	The RSSChannel to be updated from the XML.
	 */
	public RSSHandler(RSSChannel channel) {
		// m_item and m_inImageTag keep their default values of null and false here.
		m_channel = channel;
		m_stringBuilder = new StringBuilder();
		m_items = new ArrayList<>();
	}

	/**
	 * Get the data for the RSS Channel
	 *
	 * @return	The RSSChannel object with all the data from the Meta Tags
	 */
	public RSSChannel getChannel() {
		return m_channel;
	}

	/**
	 * Get the list of items from the channel.
	 *
	 * @return			The set of items retrieved from the channel.
	 */
	public ArrayList<RSSItem> getItems() { return m_items; }

	/**
	 * Parsed the start of the document.  Creates a new RSSChannel object
	 * 	if one was not passed in via the constructor.
	 */
	@Override
	public void startDocument() {
	
		if( m_channel == null ) {	// In case a channel wasn't passed in.
			m_channel = new RSSChannel();
		}
	}
	
	/**
	 * Parses the start of an XML element.  If it's a new item, create a
	 * 	new RSSItem object to populate data in for the article.
	 * 
	 */
	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) {

		// SAX may deliver one element's text across several characters() calls. Clearing here
		// means endElement reads only the text after the last start tag, so text before a child
		// element is lost.
		m_stringBuilder.setLength(0);  // Need to clear out existing chars

		if( m_channel == null ) {
			return;
		}

		// create a new item
		if (qName.equalsIgnoreCase("item")) {
			m_item = new RSSItem();
			// The feed id is copied from the channel when the item starts, so the channel id must
			// already be set by then.
			m_item.feedId = m_channel.id;

		} else if( qName.equalsIgnoreCase("image") ) {
			m_inImageTag = true;
		}

	}
	
	/**
	 * Parse the XML.
	 */
	@Override
	public void characters(char[] ch, int start, int length) {
		m_stringBuilder.append( ch, start, length );
	}
	
	/**
	 * Handles the details of building a story
	 */
	@Override
	public void endElement( String uri, String localName, String qName ) {

		if( m_channel == null ) {
			return;
		}

		// Update data for the channel.
		if( m_item == null ) {

			// m_item is reset to null when an item ends, so channel-level tags after an item
			// take this branch.
			try {

				if( qName == null ) {
					return;
				}

				int len = qName.length();
				if( len <= 0 ) {
					return;
				}

				// A title, link or description inside <image> belongs to the image and must not
				// overwrite the channel's.
				if (qName.equalsIgnoreCase("title") && !m_inImageTag) {
					m_channel.title = m_stringBuilder.toString();

				} else if (qName.equalsIgnoreCase("link") && !m_inImageTag) {
					m_channel.link = m_stringBuilder.toString();

				} else if (qName.equalsIgnoreCase("description") && !m_inImageTag) {
					String desc = m_stringBuilder.toString();
					m_channel.description = extractCData( desc );		// Strip out CData tags.

				} else if (qName.equalsIgnoreCase("pubDate") || qName.equalsIgnoreCase("lastBuildDate")) {
					// Dates are not parsed.

				} else if( qName.equalsIgnoreCase("ttl") ) {
					// The ttl text must be a bare integer; parseInt does not trim, so " 60"
					// throws. The throwable is caught below, and ttl keeps its old value.
					m_channel.ttl = Integer.parseInt( m_stringBuilder.toString() );

				} else if( qName.equalsIgnoreCase("image") ) {
					m_inImageTag = false;

				}

			} catch( Throwable tr ) {
				Log.w(LOG_TAG, tr);
			}

		} else {	// Updating an RSSItem

			if( m_item == null || qName == null ) {
				return;
			}

			try {

				int len = qName.length();
				if( len <= 0 ) {
					return;
				}

				// store article data in m_item, add to m_items when the item ends
				if (qName.equalsIgnoreCase("title")) {
					m_item.title = m_stringBuilder.toString();

				} else if (qName.equalsIgnoreCase("link")) {
					m_item.link = m_stringBuilder.toString();

				} else if (qName.equalsIgnoreCase("description")) {
					String desc = m_stringBuilder.toString();
					m_item.description = extractCData( desc );		// Strip out CData tags.

				} else if (qName.equalsIgnoreCase("content") || qName.equalsIgnoreCase("content:encoded")) {
					String content = m_stringBuilder.toString();
					m_item.content = extractCData( content );

				} else if( qName.equalsIgnoreCase("pubDate") ) {
					// Dates are not parsed.

				} else if (qName.equalsIgnoreCase("item")) {
					// Items are collected only on </item>. The current item is then cleared so a
					// later channel tag updates the channel.
					m_items.add(m_item);
					m_item = null;

				}

			} catch( Throwable tr ) {
				Log.w(LOG_TAG, tr);
			}
		}

	}

	/**
	 * Pass in a string of XML content, and return the string minus
	 * 	CDATA tags.
	 *
	 * @param cdataString	The string which may or may not have CDATA xml elements.
	 *
	 * @return				The string without CDATA xml tags.
	 */
	private String extractCData( String cdataString ) {
		// Removes every marker anywhere in the string, e.g. "<![CDATA[<p>Hi</p>]]>" becomes
		// "<p>Hi</p>".
		return cdataString.replaceAll("<!\\[CDATA\\[", "").replaceAll("\\]\\]>", "");
	}
}
