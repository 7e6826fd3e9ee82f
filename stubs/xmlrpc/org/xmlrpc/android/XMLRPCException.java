// Stand-in for the XML-RPC client org.xmlrpc.android, which no registry serves: a call that failed
// (network, HTTP status, or an answer that does not parse; the cause tells which).
package org.xmlrpc.android;

public class XMLRPCException extends Exception {
    public XMLRPCException(String message) {
        super(message);
    }

    public XMLRPCException(Throwable cause) {
        super(cause);
    }

    public XMLRPCException(String message, Throwable cause) {
        super(message, cause);
    }
}
