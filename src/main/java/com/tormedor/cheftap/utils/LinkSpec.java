package com.tormedor.cheftap.utils;

/**
 * Plain holder pairing a url string with int start and end positions.
 */
class LinkSpec {
    String url;
    int start;
    int end;
}
