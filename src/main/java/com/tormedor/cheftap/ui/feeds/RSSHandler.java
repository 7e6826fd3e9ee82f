package com.tormedor.cheftap.ui.feeds;

import com.tormedor.cheftap.logging.Log;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * SAX handler that fills an RSSChannel with title, link, description and ttl, and collects each
 * finished item into a list. Read getChannel and getItems after parsing.
 */
@Deprecated
public class RSSHandler extends DefaultHandler {

    private static final String LOG_TAG = "RSSHandler";

    private RSSChannel m_channel;
    private RSSItem m_item;

    /**
     * Holds the text of the current element. It is cleared at every start tag, so only text after
     * the most recent opening tag reaches endElement.
     */
    private final StringBuilder m_stringBuilder;
    private final ArrayList<RSSItem> m_items;

    /**
     * True between <image> and </image>, so the image's own title and link don't overwrite the
     * channel's.
     */
    private boolean m_inImageTag;

    /**
     * Constructor
     */
    public RSSHandler()
    {
        m_channel = null;
        m_item = null;
        m_stringBuilder = new StringBuilder();
        m_items = new ArrayList<>();
        m_inImageTag = false;
    }

    /**
     * Constructor
     * @param channel The RSSChannel instance we're fetching
     */
    public RSSHandler( RSSChannel channel )
    {
        m_channel = null;
        m_item = null;
        m_channel = channel;
        m_stringBuilder = new StringBuilder();
        m_items = new ArrayList<>();
        m_inImageTag = false;
    }

    public RSSChannel getChannel()
    {
        return m_channel;
    }

    public ArrayList<RSSItem> getItems()
    {
        return m_items;
    }

    @Override
    public void startDocument() {
        // The no-argument constructor leaves the channel null. A fresh one is made here so the
        // callbacks below have a channel to fill.
        if( m_channel == null ) {
            m_channel = new RSSChannel();
        }
    }

    @Override
    public void startElement(String namespaceUri, String localName, String qualifiedName, Attributes attrs)
    {
        // Text a parent element has before a nested child is dropped here.
        m_stringBuilder.setLength( 0 );
        if( m_channel != null ) {
            if (qualifiedName.equalsIgnoreCase("item")) {
                m_item = new RSSItem();
                // feedId is copied when the item opens, so a channel id set after this point won't
                // reach the item.
                m_item.feedId = m_channel.id;
            } else if (qualifiedName.equalsIgnoreCase("image")) {
                m_inImageTag = true;
            }
        }
    }

    @Override
    public void characters(char[] ch, int start, int length) {
        m_stringBuilder.append(ch, start, length);
    }

    /**
     * Closes up the channel's or m_item's field from the most recently fetched qualifiedName. Can handle title,
     * link, description and content; dates are ignored.
     * @param namespaceUri the namespace URI of this element
     * @param sName the simple name (without the namespace) of this element
     * @param qualifiedName the qualified name (with namespace) of this element
     */
    @Override
    public void endElement(String namespaceUri, String sName, String qualifiedName)
    {
        if( m_channel != null ) {

            // Assume we're in the channel...
            if (m_item == null) {
                // Any failure while storing a channel field is logged and that element is skipped;
                // parsing continues.
                try {
                    if (qualifiedName != null && qualifiedName.length() > 0) {
                        if (qualifiedName.equalsIgnoreCase("title") && !m_inImageTag) {
                            m_channel.title = m_stringBuilder.toString();
                        } else if (qualifiedName.equalsIgnoreCase("link") && !m_inImageTag) {
                            m_channel.link = m_stringBuilder.toString();
                        } else if (qualifiedName.equalsIgnoreCase("description") && !m_inImageTag) {
                            m_channel.description = extractCData(m_stringBuilder.toString());
                        } else if (qualifiedName.equalsIgnoreCase("pubDate")
                                || qualifiedName.equalsIgnoreCase("lastBuildDate")) {
                            // Dates are ignored.
                        } else if (qualifiedName.equalsIgnoreCase("ttl")) {
                            // parseInt throws on surrounding whitespace or empty text. The catch
                            // below logs it and leaves ttl unchanged.
                            m_channel.ttl = Integer.parseInt(m_stringBuilder.toString());
                        }
                        // The <image> tag has the same subelements as the <channel> so we need to handle these
                        // closing tags depending on if we're in there or not.
                        else if( qualifiedName.equalsIgnoreCase("image" ) ) {
                            m_inImageTag = false;
                        }
                    }
                } catch (Throwable t) {
                    Log.w(LOG_TAG, t);
                }
            }

            // If we're in an item...
            else {
                try {
                    if ( m_item != null && qualifiedName != null && qualifiedName.length() > 0) {
                        if (qualifiedName.equalsIgnoreCase("title")) {
                            m_item.title = m_stringBuilder.toString();
                        } else if (qualifiedName.equalsIgnoreCase("link")) {
                            m_item.link = m_stringBuilder.toString();
                        } else if (qualifiedName.equalsIgnoreCase("description")) {
                            m_item.description = extractCData(m_stringBuilder.toString());
                        } else if( qualifiedName.equalsIgnoreCase("content") || qualifiedName.equalsIgnoreCase("content:encoded") ) {
                            m_item.content = extractCData( m_stringBuilder.toString() );
                        } else if (qualifiedName.equalsIgnoreCase("pubDate")) {
                            // Dates are ignored.
                        } else if (qualifiedName.equalsIgnoreCase("item")) {
                            // An item is listed only when its closing tag is seen.
                            m_items.add(m_item);
                            m_item = null;
                        }
                    }
                } catch( Throwable t ) {
                    Log.w(LOG_TAG, t );
                }
            }
        }
    }

    /**
     * Removes every CDATA opener and closer anywhere in the text, not just at the ends. For
     * example, "<![CDATA[<p>Hi</p>]]>" becomes "<p>Hi</p>".
     */
    private String extractCData( String text )
    {
        // Remove the CDATA header and footer.
        text = text.replaceAll( "<!\\[CDATA\\[", "" );
        text = text.replaceAll( "\\]\\]>", "" );

        return text;
    }
}
