/*
 * Rewrites a URL into another form according to its host, mostly by swapping mobile host names for
 * full-site ones, pulling an id or path out with a regex into a fixed URL, or adding a suffix. The
 * input is the default result: an unknown host, a regex that finds no match, or any exception
 * leaves the URL as given. When the URL has no host the first comparison throws, the catch logs
 * it, and the original is returned.
 */
package com.tormedor.cheftap.importer.services;

import android.net.Uri;
import android.webkit.URLUtil;

import com.tormedor.cheftap.logging.Log;

import java.net.URLDecoder;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class URLRewriter {

    private static final String LOG_TAG = URLRewriter.class.getCanonicalName();

    /**
     * Group 1 is the digit run just before a trailing "?photo=" plus digits; e.g.
     * ".../12345?photo=6" gives "12345".
     */
    private static final Pattern m_sFoodDotComIdPattern = Pattern.compile("([\\d]+)(?:\\?photo=[\\d]+)$");
    /**
     * Group 1 is the first digit run directly before ".xml"; e.g. ".../987.xml" gives "987".
     */
    private static final Pattern m_sMyRecipesDotComIdPattern = Pattern.compile("([\\d]+)\\.xml");
    /**
     * Matches at the first "/digits/" and skips any repeats of "recipe" after it; e.g. "/123/cake"
     * gives "cake".
     */
    private static final Pattern m_sAllrecipesDotComPattern = Pattern.compile("/\\d+/(?:recipe)*(.+)");
    /**
     * Group 1 is everything after the fixed proxy host prefix, and is appended to a new host.
     */
    private static final Pattern m_sColesDotCoDotAuPattern = Pattern.compile("m\\.coles\\.com\\.au/mt/un\\.recipes\\.coles\\.com\\.au(.+)");
    /**
     * Group 1 is the ampshare value up to the next "&" or the end of the string, and is still
     * percent-encoded.
     */
    private static final Pattern m_sAmpsharePattern = Pattern.compile(".+&ampshare=([^&]+)");

    public static String rewrite(String url) {

        String pin = url;

        try {

            // The host is compared exactly in most branches, so a host with a different subdomain
            // falls through unchanged.
            Uri pinURI = Uri.parse(url);
            String pinUrlHostname = pinURI.getHost();

            if (pinUrlHostname.equals("m.allrecipes.com")) {
                Matcher idMatcher = m_sAllrecipesDotComPattern.matcher(url);
                String recipeId = idMatcher.find() ? idMatcher.group(1) : null;
                if (recipeId != null) {
                    pin = "http://allrecipes.com/Recipe/" + recipeId;
                }
            } else if (pinUrlHostname.equals("m.epicurious.com")) {
                // replace acts on the whole string, so a matching substring in the path would be
                // changed too.
                pin = url.replace("m.epicurious.com", "epicurious.com");
            } else if (pinUrlHostname.contains("pinterest.com") || pinUrlHostname.contains("pinterest.co.uk")) {
                // The country domain is folded in first, so a mobile host on that domain becomes
                // the mobile main host and then loses its prefix in the next replace.
                pin = url.replace("pinterest.co.uk", "pinterest.com");
                pin = pin.replace("m.pinterest.com", "pinterest.com");

                // Try just simply deleting anything after /sent or /feedback
                pin = pin.replaceFirst("/sent/.*", "");
                pin = pin.replaceFirst("/feedback/.*", "");
            } else if (pinUrlHostname.equals("www.food.com")) {
                Matcher idMatcher = m_sFoodDotComIdPattern.matcher(url);
                String recipeId = idMatcher.find() ? idMatcher.group(1) : null;
                if (recipeId != null) {
                    pin = "http://www.food.com/recipeprint.do?rid=" + recipeId;
                }
            } else if (pinUrlHostname.equals("m.myrecipes.com")) {
                Matcher idMatcher = m_sMyRecipesDotComIdPattern.matcher(url);
                String recipeId = idMatcher.find() ? idMatcher.group(1) : null;
                if (recipeId != null) {
                    pin = "http://www.myrecipes.com/recipe/" + recipeId + "/";
                }
            } else if (pinUrlHostname.equals("m.mrfood.com")) {
                pin = url.replace("m.mrfood.com", "www.mrfood.com");
            } else if (pinUrlHostname.equals("m.pillsbury.com")) {
                pin = url.replace("m.pillsbury.com", "www.pillsbury.com");
            } else if (pinUrlHostname.equals("mobile.seriouseats.com")) {
                pin = url.replace("mobile.seriouseats.com", "www.seriouseats.com");
            } else if (pinUrlHostname.equals("m.facebook.com")) {
                pin = url.replace("m.facebook.com", "www.facebook.com");
            } else if (pinUrlHostname.equals("m.finecooking.com")) {
                pin = url.replace("m.finecooking.com", "www.finecooking.com");
            } else if (pinUrlHostname.equals("m.coles.com.au")) {
                Matcher idMatcher = m_sColesDotCoDotAuPattern.matcher(url);
                String recipePath = idMatcher.find() ? idMatcher.group(1) : null;
                if (recipePath != null) {
                    pin = "http://recipes.coles.com.au" + recipePath;
                }
            } else if (pinUrlHostname.endsWith(".cdn.ampproject.org")) {
                // AMP cache link: use the shared target URL if present

                Matcher ampshare = m_sAmpsharePattern.matcher(url);
                String encodedTarget = ampshare.find() ? ampshare.group(1) : null;
                if (encodedTarget != null) {
                    // The target is decoded as UTF-8 and used only when URLUtil accepts it;
                    // otherwise the cache URL is kept.
                    String decoded = URLDecoder.decode(encodedTarget, "UTF-8");
                    if (URLUtil.isValidUrl(decoded)) {
                        pin = decoded;
                    }
                }
            } else if (pinUrlHostname.contains("delish.com")) {
                // Both replacements apply anywhere in the URL, not only in the host.
                pin = url.replace("_mobile/", "");
                pin = pin.replace("recipefinder/", "print-this/");
            } else if (pinUrlHostname.equals("m.justapinch.com")) {
                pin = url.replace("m.justapinch.com", "www.justapinch.com");
            } else if (pinUrlHostname.equals("www.evernote.com") && url.contains("/shard/")) {
                pin = url + "?content=";
            } else if (pinUrlHostname.equals("www.bettycrocker.com")) {
                pin = url + "?p=1";
            } else if (pinUrlHostname.equals("www.ricardocuisine.com")) {
                pin = url + "/full";
            } else if (pinUrlHostname.equals("www.tasteofhome.com") || pinUrlHostname.equals("parade.com")) {
                // Avoids a double slash: ".../dish/" becomes ".../dish/print" and ".../dish"
                // becomes ".../dish/print".
                if (url.substring(url.length()-1).equals("/")) {
                    pin = url + "print";
                } else {
                    pin = url + "/print";
                }
            }

        } catch (Throwable e) {
            Log.w(LOG_TAG, e);
        }
        return pin;
    }

}
