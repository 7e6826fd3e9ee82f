/*
 * Plain data holder for a blog entry: numeric id, name, URL, XML-RPC endpoint and an admin flag.
 */
package com.tormedor.cheftap.comms;

public class BlogInfo {
    public int id;
    public String name;
    public String url;
    public String xmlrpc;
    public boolean is_admin;
}
