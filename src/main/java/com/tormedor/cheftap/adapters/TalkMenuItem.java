package com.tormedor.cheftap.adapters;

/**
 * Represents a menu selection in a TalkMenu. This is a display item with an in-line listener.
 */
public class TalkMenuItem {
    @SuppressWarnings("unused")
    private final static String LOG_TAG = TalkMenuItem.class.getCanonicalName();

    /*
     * Members
     */
    private TalkMenuClickListener m_clickListener;
    private String m_text;
    private boolean m_indent;
    private boolean m_divider;
    private boolean m_highlight;
    private String m_key;

    /*
     * Constructors
     */

    /**
     * Full constructor.
     *
     * @param text - text to display inside view
     * @param indent - flag that indicates to indent the text
     * @param div - flag that indicates if the option requires divider
     */
    public TalkMenuItem(String text, boolean indent, boolean div) {
        // Defaults are set first, then the indent and divider parameters override them.
        m_text = text;
        m_indent = false;
        m_divider = false;
        m_highlight = false;
        m_key = "";
        m_indent = indent;
        m_divider = div;
    }
    /**
     * This form sets a key and indent, but never a divider.
     */
    public TalkMenuItem(String text, boolean indent, String key) {
        m_text = text;
        m_indent = false;
        m_divider = false;
        m_highlight = false;
        m_key = "";
        m_indent = indent;
        m_key = key;
    }
    /**
     * Plain item: no indent, no divider, no highlight and an empty key.
     */
    public TalkMenuItem(String text) {
        m_text = text;
        m_indent = false;
        m_divider = false;
        m_highlight = false;
        m_key = "";
    }

    public void setOnClickListener(TalkMenuClickListener onClick) {
        m_clickListener = onClick;
    }

    /*
     * Accessors
     */

    /**
     * get text
     */
    public String getText() {
        return m_text;
    }

    /**
     * set text
     * @param text
     */
    public void setText(String text) {
        m_text = text;
    }
    /**
     * Extra data to associate with the item
     */
    public String getKey() {
        return m_key;
    }
    /**
     * indent flag
     */
    public boolean isIndent() {
        return m_indent;
    }
    /**
     * divider flag
     */
    public boolean isDivider() {
        return m_divider;
    }

    /**
     * highlight flag - control for "pressed" state
     */
    public void setHighlight(boolean state) {
        m_highlight = state;
    }
    public boolean isHighlighted() { return m_highlight; }

    /**
     * Process the click listener
     */
    public void onClick() {
        // Without a listener, a click does nothing.
        if (m_clickListener != null) {
            m_clickListener.onClick();
        }
    }

    /*
     * Nested classes
     */

    /**
     * Listener class for TalkMenuItem objects.
     */
    public static abstract class TalkMenuClickListener {
        public abstract void onClick();
    }
}
