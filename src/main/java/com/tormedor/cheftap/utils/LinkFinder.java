package com.tormedor.cheftap.utils;

import android.text.util.Linkify;
import android.util.Patterns;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;

/**
 * Finds the links in a text without making it clickable, as Linkify would.
 */
public class LinkFinder {

    private static final String[] m_sSchemes = { "http://", "https://", "rtsp://" };

    /**
     * @param mask the Linkify kinds to find; web addresses (Linkify.WEB_URLS) are the kind found
     * @return the web addresses in text order, each with a scheme ("http://" when it had none).
     * The host part of an email address is not taken for one.
     */
    public static List<String> getLinks(CharSequence text, int mask) {
        ArrayList<LinkSpec> specs = new ArrayList<>();
        if ((mask & Linkify.WEB_URLS) != 0) {
            Matcher m = Patterns.WEB_URL.matcher(text);
            while (m.find()) {
                if (m.start() > 0 && text.charAt(m.start() - 1) == '@') {
                    continue;
                }
                LinkSpec spec = new LinkSpec();
                spec.url = withScheme(m.group(0));
                spec.start = m.start();
                spec.end = m.end();
                specs.add(spec);
            }
        }

        ArrayList<String> links = new ArrayList<>();
        for (LinkSpec spec : specs) {
            links.add(spec.url);
        }
        return links;
    }

    private static String withScheme(String url) {
        for (String scheme : m_sSchemes) {
            if (url.regionMatches(true, 0, scheme, 0, scheme.length())) {
                return scheme + url.substring(scheme.length());
            }
        }
        return m_sSchemes[0] + url;
    }
}
