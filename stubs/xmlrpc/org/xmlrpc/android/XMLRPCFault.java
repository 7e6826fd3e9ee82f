// Stand-in for the XML-RPC client org.xmlrpc.android, which no registry serves: the server answered
// with a fault; its faultString is the message.
package org.xmlrpc.android;

public class XMLRPCFault extends XMLRPCException {
    private final int m_faultCode;

    public XMLRPCFault(String faultString, int faultCode) {
        super(faultString);
        m_faultCode = faultCode;
    }

    public int getFaultCode() {
        return m_faultCode;
    }
}
