// Stand-in for the XML-RPC client org.xmlrpc.android, which no registry serves: XML-RPC calls over
// HTTP POST (OkHttp), answers read with the platform's XmlPullParser. Values come back as String,
// Integer, Long (i8), Boolean, Double, Date, byte[] (base64), HashMap<String,Object> (struct),
// Object[] (array) or null (nil). A fault throws XMLRPCFault; an answer that does not parse throws
// XMLRPCException whose cause is the XmlPullParserException.
package org.xmlrpc.android;

import android.content.Context;
import android.util.Base64;
import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

import java.io.IOException;
import java.io.StringWriter;
import java.lang.reflect.Array;
import java.net.PasswordAuthentication;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class XMLRPCClient {
    private static final MediaType TEXT_XML = MediaType.get("text/xml; charset=utf-8");
    private static final String DATE_FORMAT = "yyyyMMdd'T'HH:mm:ss";

    private final String m_url;
    private final String m_userAgent;
    private final ConnectionClient m_client;
    private int m_timeout = 20 * 60 * 1000;

    /** The user name and password answer an HTTP auth challenge from the server, if it makes one. */
    public XMLRPCClient(Context context, String url, String username, String password) {
        m_url = url;
        m_userAgent = context.getPackageName() + " XML-RPC";
        boolean hasUser = username != null && username.length() > 0;
        m_client = new ConnectionClient(hasUser ? new PasswordAuthentication(username, (password == null ? "" : password).toCharArray()) : null);
    }

    /** Connect, read and write timeouts, in milliseconds. */
    public void setTimeouts(int millis) {
        m_timeout = millis;
    }

    public Object call(String method, Object[] params) throws XMLRPCException {
        Request request;
        try {
            request = new Request.Builder()
                    .url(m_url)
                    .header("User-Agent", m_userAgent)
                    .post(RequestBody.create(TEXT_XML, methodCall(method, params)))
                    .build();
        } catch (IOException | IllegalArgumentException e) {
            throw new XMLRPCException(e);
        }
        try (Response response = m_client.execute(request, m_timeout)) {
            if (!response.isSuccessful()) {
                throw new XMLRPCException("HTTP status code: " + response.code() + " " + response.message());
            }
            ResponseBody body = response.body();
            if (body == null) {
                throw new XMLRPCException("Empty response");
            }
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(body.charStream());
            return parseResponse(parser);
        } catch (IOException | XmlPullParserException | IllegalArgumentException e) {
            throw new XMLRPCException(e);
        }
    }

    private static String methodCall(String method, Object[] params) throws IOException {
        XmlSerializer out = Xml.newSerializer();
        StringWriter writer = new StringWriter();
        out.setOutput(writer);
        out.startDocument("UTF-8", null);
        out.startTag(null, "methodCall");
        out.startTag(null, "methodName").text(method).endTag(null, "methodName");
        out.startTag(null, "params");
        if (params != null) {
            for (Object param : params) {
                out.startTag(null, "param");
                writeValue(out, param);
                out.endTag(null, "param");
            }
        }
        out.endTag(null, "params");
        out.endTag(null, "methodCall");
        out.endDocument();
        return writer.toString();
    }

    private static void writeValue(XmlSerializer out, Object value) throws IOException {
        out.startTag(null, "value");
        if (value == null) {
            out.startTag(null, "nil").endTag(null, "nil");
        } else if (value instanceof Integer || value instanceof Short || value instanceof Byte) {
            simple(out, "i4", value.toString());
        } else if (value instanceof Long) {
            simple(out, "i8", value.toString());
        } else if (value instanceof Boolean) {
            simple(out, "boolean", ((Boolean) value) ? "1" : "0");
        } else if (value instanceof Double || value instanceof Float) {
            simple(out, "double", value.toString());
        } else if (value instanceof Date) {
            simple(out, "dateTime.iso8601", new SimpleDateFormat(DATE_FORMAT, Locale.US).format((Date) value));
        } else if (value instanceof byte[]) {
            simple(out, "base64", Base64.encodeToString((byte[]) value, Base64.NO_WRAP));
        } else if (value instanceof Map) {
            out.startTag(null, "struct");
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                out.startTag(null, "member");
                out.startTag(null, "name").text(String.valueOf(entry.getKey())).endTag(null, "name");
                writeValue(out, entry.getValue());
                out.endTag(null, "member");
            }
            out.endTag(null, "struct");
        } else if (value instanceof Collection || value.getClass().isArray()) {
            out.startTag(null, "array");
            out.startTag(null, "data");
            if (value instanceof Collection) {
                for (Object item : (Collection<?>) value) {
                    writeValue(out, item);
                }
            } else {
                for (int i = 0; i < Array.getLength(value); i++) {
                    writeValue(out, Array.get(value, i));
                }
            }
            out.endTag(null, "data");
            out.endTag(null, "array");
        } else {
            simple(out, "string", value.toString());
        }
        out.endTag(null, "value");
    }

    private static void simple(XmlSerializer out, String type, String text) throws IOException {
        out.startTag(null, type).text(text).endTag(null, type);
    }

    private static Object parseResponse(XmlPullParser in) throws XmlPullParserException, IOException, XMLRPCFault {
        in.nextTag();
        in.require(XmlPullParser.START_TAG, null, "methodResponse");
        in.nextTag();
        if ("fault".equals(in.getName())) {
            in.nextTag();
            in.require(XmlPullParser.START_TAG, null, "value");
            Object fault = parseValue(in);
            if (!(fault instanceof Map)) {
                throw new XmlPullParserException("A fault that is not a struct");
            }
            Object code = ((Map<?, ?>) fault).get("faultCode");
            Object message = ((Map<?, ?>) fault).get("faultString");
            int faultCode;
            try {
                faultCode = (code instanceof Number) ? ((Number) code).intValue() : Integer.parseInt(String.valueOf(code).trim());
            } catch (NumberFormatException e) {
                faultCode = 0;
            }
            throw new XMLRPCFault(message == null ? "" : message.toString(), faultCode);
        }
        in.require(XmlPullParser.START_TAG, null, "params");
        if (in.nextTag() == XmlPullParser.END_TAG) {
            return null;
        }
        in.require(XmlPullParser.START_TAG, null, "param");
        in.nextTag();
        in.require(XmlPullParser.START_TAG, null, "value");
        return parseValue(in);
    }

    // At <value>; returns at </value>.
    private static Object parseValue(XmlPullParser in) throws XmlPullParserException, IOException {
        int event = in.next();
        if (event == XmlPullParser.TEXT) {
            String text = in.getText();
            event = in.next();
            if (event == XmlPullParser.END_TAG) {
                return text;
            }
            if (text.trim().length() > 0) {
                throw new XmlPullParserException("Text beside a typed value", in, null);
            }
        }
        if (event == XmlPullParser.END_TAG) {
            return "";
        }
        in.require(XmlPullParser.START_TAG, null, null);
        Object result;
        switch (in.getName()) {
        case "i4":
        case "int":
            result = Integer.valueOf(in.nextText().trim());
            break;
        case "i8":
            result = Long.valueOf(in.nextText().trim());
            break;
        case "boolean":
            String flag = in.nextText().trim();
            result = "1".equals(flag) || "true".equalsIgnoreCase(flag);
            break;
        case "string":
            result = in.nextText();
            break;
        case "double":
            result = Double.valueOf(in.nextText().trim());
            break;
        case "dateTime.iso8601":
            result = parseDate(in.nextText().trim(), in);
            break;
        case "base64":
            result = Base64.decode(in.nextText(), Base64.DEFAULT);
            break;
        case "nil":
            in.nextText();
            result = null;
            break;
        case "struct":
            result = parseStruct(in);
            break;
        case "array":
            result = parseArray(in);
            break;
        default:
            throw new XmlPullParserException("Unknown value type " + in.getName(), in, null);
        }
        in.nextTag();
        in.require(XmlPullParser.END_TAG, null, "value");
        return result;
    }

    private static HashMap<String, Object> parseStruct(XmlPullParser in) throws XmlPullParserException, IOException {
        HashMap<String, Object> struct = new HashMap<>();
        while (in.nextTag() == XmlPullParser.START_TAG) {
            in.require(XmlPullParser.START_TAG, null, "member");
            String name = null;
            Object value = null;
            while (in.nextTag() == XmlPullParser.START_TAG) {
                if ("name".equals(in.getName())) {
                    name = in.nextText();
                } else {
                    in.require(XmlPullParser.START_TAG, null, "value");
                    value = parseValue(in);
                }
            }
            struct.put(name, value);
        }
        in.require(XmlPullParser.END_TAG, null, "struct");
        return struct;
    }

    private static Object[] parseArray(XmlPullParser in) throws XmlPullParserException, IOException {
        List<Object> items = new ArrayList<>();
        in.nextTag();
        in.require(XmlPullParser.START_TAG, null, "data");
        while (in.nextTag() == XmlPullParser.START_TAG) {
            in.require(XmlPullParser.START_TAG, null, "value");
            items.add(parseValue(in));
        }
        in.nextTag();
        in.require(XmlPullParser.END_TAG, null, "array");
        return items.toArray();
    }

    private static Date parseDate(String text, XmlPullParser in) throws XmlPullParserException {
        boolean utc = text.endsWith("Z");
        String plain = utc ? text.substring(0, text.length() - 1) : text;
        SimpleDateFormat format = new SimpleDateFormat(plain.indexOf('-') > 0 ? "yyyy-MM-dd'T'HH:mm:ss" : DATE_FORMAT, Locale.US);
        format.setLenient(false);
        if (utc) {
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
        }
        try {
            return format.parse(plain);
        } catch (ParseException e) {
            throw new XmlPullParserException("Bad dateTime.iso8601 " + text, in, e);
        }
    }
}
