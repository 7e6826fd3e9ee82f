/*
 * Receives the photo URLs found in a page, then notice that parsing has finished.
 */
package com.tormedor.cheftap.http;

public interface PhotoParseListener {
    void addPhotoURL(String strURL);

    void finishedParsing();
}
