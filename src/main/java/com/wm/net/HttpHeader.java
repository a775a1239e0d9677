package com.wm.net;

import com.wm.util.Values;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The header of an HTTP message: a request (type 1) with its method, URL and version, or a
 * response (type 2) with its version, status code and message; and the header fields, in order,
 * names matched without regard to case. read parses a header from an HttpInputStream and write
 * puts one on an HttpOutputStream; once a response header is written its code reads -1, the mark
 * that the response has gone.
 */
public class HttpHeader {

    public static final int REQUEST = 1;
    public static final int RESPONSE = 2;

    /** The request methods, by request type number; -1 is an unknown method. */
    public static final String[] reqStrType = {"GET", "PUT", "POST", "HEAD", "TRACE", "OPTIONS", "DELETE"};

    /** The size of the chunks of a chunked body. */
    public static final int HTTP_CHUNK_SIZE = 8192;

    private static final String[] VERSIONS = {"HTTP/1.0", "HTTP/1.1"};

    private final int type;
    private int requestType = -1;
    private String requestUrl;
    /**
     * A new header is HTTP/1.1 and, for a response, 200 OK until set.
     */
    private String version = VERSIONS[1];
    private int responseCode = 200;
    private String responseMessage = "OK";
    private URL url;
    /**
     * Set by write and cleared by read and clearSent; while set, write does nothing.
     */
    private boolean sent;
    private final List<String[]> fields = new ArrayList<String[]>();

    public HttpHeader(int type) {
        this.type = type;
    }

    /** A response header for a request sent to the given URL. */
    public HttpHeader(int type, URL url) {
        this(type);
        this.url = url;
    }

    /** A copy of another header, fields and all. */
    public HttpHeader(HttpHeader other) {
        // The sent flag is not copied, so the copy can be written. Each field is a new array, so
        // changing one header's fields leaves the other's alone.
        this.type = other.type;
        this.requestType = other.requestType;
        this.requestUrl = other.requestUrl;
        this.version = other.version;
        this.responseCode = other.responseCode;
        this.responseMessage = other.responseMessage;
        this.url = other.url;
        for (String[] f : other.fields) {
            fields.add(new String[] {f[0], f[1]});
        }
    }

    // ------------------------------------------------------------------ reading and writing

    /**
     * Reads a header: its first line, then fields up to an empty line. Continuation lines (starting
     * with a space or tab) extend the field before them. A first line that is not HTTP is an
     * HttpFormatException (400); a stream that ends before the first line is an EOFException.
     */
    public void read(HttpInputStream in) throws IOException {
        // Cleared so one object can read message after message, as HttpContext does past 100
        // Continue.
        fields.clear();
        sent = false;
        String line = in.readLine();
        // blank lines between messages on a kept-alive connection are skipped
        while (line != null && line.length() == 0) {
            line = in.readLine();
        }
        if (line == null) {
            // the other end closed the connection between messages
            throw new java.io.EOFException("The connection was closed.");
        }
        if (type == REQUEST) {
            parseRequestLine(line);
        } else {
            parseStatusLine(line);
        }
        String[] last = null;
        while ((line = in.readLine()) != null && line.length() > 0) {
            // A continuation line before any field has nothing to extend and falls through to the
            // colon check, which rejects it.
            if ((line.charAt(0) == ' ' || line.charAt(0) == '\t') && last != null) {
                // Joined with one space: "a," then "  b" gives "a, b".
                last[1] = last[1] + " " + line.trim();
                continue;
            }
            int colon = line.indexOf(':');
            // No colon, or an empty name (colon first), is a 400.
            if (colon <= 0) {
                throw new HttpFormatException(com.wm.resources.HttpMessageBundle.class, "24", "", 400);
            }
            last = new String[] {line.substring(0, colon).trim(), line.substring(colon + 1).trim()};
            fields.add(last);
        }
        in.startBody(this);
    }

    private void parseRequestLine(String line) throws IOException {
        // Split on runs of spaces and tabs; "GET /x" has no version and reads as HTTP/1.0.
        String[] parts = line.trim().split("[ \t]+");
        if (parts.length < 2 || parts.length > 3) {
            throw new HttpFormatException(com.wm.resources.HttpMessageBundle.class, "24", "", 400);
        }
        // An unknown method leaves -1 rather than failing; write then sends it as GET.
        requestType = -1;
        for (int i = 0; i < reqStrType.length; i++) {
            if (reqStrType[i].equals(parts[0])) {
                requestType = i;
            }
        }
        requestUrl = parts[1];
        version = parts.length == 3 ? parts[2] : VERSIONS[0];
        if (!version.startsWith("HTTP/")) {
            throw new HttpFormatException(com.wm.resources.HttpMessageBundle.class, "24", "", 400);
        }
    }

    private void parseStatusLine(String line) throws IOException {
        String s = line.trim();
        int sp = s.indexOf(' ');
        // "HTTP/1.1 404 Not Found" gives version "HTTP/1.1", code 404 and message "Not Found";
        // "HTTP/1.1 204" has an empty message. A code that is not a number is a 400.
        if (!s.startsWith("HTTP/") || sp < 0) {
            throw new HttpFormatException(com.wm.resources.HttpMessageBundle.class, "24", "", 400);
        }
        version = s.substring(0, sp);
        s = s.substring(sp + 1).trim();
        sp = s.indexOf(' ');
        try {
            responseCode = Integer.parseInt(sp < 0 ? s : s.substring(0, sp));
        } catch (NumberFormatException e) {
            throw new HttpFormatException(com.wm.resources.HttpMessageBundle.class, "24", "", 400);
        }
        responseMessage = sp < 0 ? "" : s.substring(sp + 1).trim();
    }

    /** Writes the header (first line, fields, empty line); a header already written is not. */
    public void write(HttpOutputStream out) throws IOException {
        if (sent) {
            return;
        }
        sent = true;
        StringBuilder b = new StringBuilder();
        if (type == REQUEST) {
            // A type outside the table, -1 included, is written as GET; a missing URL as "/".
            String method = requestType >= 0 && requestType < reqStrType.length ? reqStrType[requestType] : "GET";
            b.append(method).append(' ').append(requestUrl == null ? "/" : requestUrl).append(' ').append(version);
        } else {
            b.append(version).append(' ').append(responseCode).append(' ')
             .append(responseMessage == null ? "" : oneLine(responseMessage));
        }
        b.append("\r\n");
        for (String[] f : fields) {
            b.append(f[0]).append(": ").append(oneLine(f[1])).append("\r\n");
        }
        b.append("\r\n");
        // ISO-8859-1 puts one byte per character; a character outside it is sent as "?".
        out.writeRaw(b.toString().getBytes("ISO-8859-1"));
        if (type == RESPONSE) {
            // From here on getResponseCode returns -1, not the status sent.
            responseCode = -1;
        }
    }

    /** Line breaks in a value would end the header early. */
    private static String oneLine(String s) {
        // CR and LF become spaces, so a value cannot add header lines.
        return s.replace('\r', ' ').replace('\n', ' ');
    }

    public boolean isRequest() {
        return type == REQUEST;
    }

    /** Whether write has put this header on a stream. */
    public boolean isSent() {
        return sent;
    }

    /** Not yet sent on a new connection (a request sent once more on another one). */
    void clearSent() {
        sent = false;
    }

    // ------------------------------------------------------------------ the first line

    public int getRequestType() {
        return requestType;
    }

    public void setRequestType(int requestType) {
        this.requestType = requestType;
    }

    public String getRequestUrl() {
        return requestUrl;
    }

    public void overwriteReqUrl(String url) {
        requestUrl = url;
    }

    /** The URL a request goes to (from its Host field and request URL), or was sent to. */
    public URL getURL() {
        // Worked out once and kept; later changes to Host or the request URL do not alter it. A
        // relative URL resolves against Host, or localhost without one, with http. A malformed one
        // returns null and is not kept, so the next call tries again.
        if (url == null && requestUrl != null) {
            try {
                if (requestUrl.startsWith("http:") || requestUrl.startsWith("https:")) {
                    url = new URL(requestUrl);
                } else {
                    String host = getFieldValue("Host");
                    url = new URL("http://" + (host == null ? "localhost" : host) + requestUrl);
                }
            } catch (MalformedURLException e) {
                return null;
            }
        }
        return url;
    }

    public String getVersion() {
        return version;
    }

    /** 0 for HTTP/1.0, 1 for HTTP/1.1. */
    public void setHttpVersion(int minor) {
        // Any value but 0 gives HTTP/1.1.
        version = VERSIONS[minor == 0 ? 0 : 1];
    }

    public int getResponseCode() {
        return responseCode;
    }

    public void setResponseCode(int code) {
        responseCode = code;
        // Also resets the message to the code's standard text, empty for codes not listed; call
        // setResponseMessage after this, not before.
        responseMessage = defaultMessage(code);
    }

    public String getResponseMessage() {
        return responseMessage;
    }

    public void setResponseMessage(String msg) {
        responseMessage = msg;
    }

    public void setResponse(int code, String msg) {
        responseCode = code;
        responseMessage = msg == null ? defaultMessage(code) : msg;
    }

    private static String defaultMessage(int code) {
        switch (code) {
            case 100: return "Continue";
            case 200: return "OK";
            case 400: return "Bad Request";
            case 401: return "Unauthorized";
            case 403: return "Forbidden";
            case 404: return "Not Found";
            case 500: return "Internal Server Error";
            case 501: return "Not Implemented";
            case 503: return "Service Unavailable";
            default: return "";
        }
    }

    /** Whether the message body is sent in chunks. */
    public boolean isChunked() {
        String te = getFieldValue("Transfer-Encoding");
        // A substring match, so "gzip, chunked" counts as chunked.
        return te != null && te.toLowerCase().indexOf("chunked") >= 0;
    }

    /** Whether the client waits for "100 Continue" before sending the body. */
    public boolean expectsContinue() {
        String e = getFieldValue("Expect");
        return e != null && e.equalsIgnoreCase("100-continue");
    }

    // ------------------------------------------------------------------ fields

    public int getNumFields() {
        return fields.size();
    }

    public String getFieldName(int i) {
        return fields.get(i)[0];
    }

    public String getFieldAttribute(int i) {
        return getFieldName(i);
    }

    public String getFieldValue(int i) {
        return fields.get(i)[1];
    }

    /** The value of the first field of the name, or null. */
    public String getFieldValue(String name) {
        for (String[] f : fields) {
            if (f[0].equalsIgnoreCase(name)) {
                return f[1];
            }
        }
        return null;
    }

    /** Sets the field, replacing every field of that name. */
    public void setField(String name, String value) {
        // A null value removes the field and adds none, as addField drops nulls.
        clearField(name);
        addField(name, value);
    }

    /** Adds a field, beside any of the same name. */
    public void addField(String name, String value) {
        if (name != null && value != null) {
            fields.add(new String[] {name, value});
        }
    }

    public void addField(String name, int value) {
        addField(name, Integer.toString(value));
    }

    /** Removes every field of the name. */
    public void clearField(String name) {
        // Backwards, so a removal does not shift entries not yet checked.
        for (int i = fields.size() - 1; i >= 0; i--) {
            if (fields.get(i)[0].equalsIgnoreCase(name)) {
                fields.remove(i);
            }
        }
    }

    /** Removes the fields of the name whose value starts with the prefix (one cookie). */
    public void clearSessionCookie(String name, String prefix) {
        for (int i = fields.size() - 1; i >= 0; i--) {
            String[] f = fields.get(i);
            // Only fields whose value starts with the prefix go; others of the same name stay.
            if (f[0].equalsIgnoreCase(name) && f[1].startsWith(prefix)) {
                fields.remove(i);
            }
        }
    }

    /** The fields by name; a repeated field's values are joined with commas. */
    public Map<String, String> getFieldsMap() {
        Map<String, String> m = new LinkedHashMap<String, String>();
        for (String[] f : fields) {
            // The map's keys match case exactly, so "Accept" and "accept" stay apart though
            // getFieldValue treats them as one. Two "Accept" fields "a" and "b" give "a, b".
            String old = m.get(f[0]);
            m.put(f[0], old == null ? f[1] : old + ", " + f[1]);
        }
        return m;
    }

    /**
     * The fields as Values, a repeated field's last value winning, and all of them in order under
     * "lines" as {name, value} pairs.
     */
    public Values getValues() {
        Values v = new Values();
        String[][] lines = new String[fields.size()][];
        for (int i = 0; i < lines.length; i++) {
            String[] f = fields.get(i);
            // A field named "lines" is replaced by the array put after the loop.
            v.put(f[0], f[1]);
            lines[i] = new String[] {f[0], f[1]};
        }
        v.put("lines", lines);
        return v;
    }

    public String toString() {
        StringBuilder b = new StringBuilder();
        if (type == REQUEST) {
            // Values go out as stored, line breaks included; only write flattens them.
            b.append(requestType >= 0 ? reqStrType[requestType] : "?").append(' ').append(requestUrl).append(' ').append(version);
        } else {
            b.append(version).append(' ').append(responseCode).append(' ').append(responseMessage);
        }
        for (String[] f : fields) {
            b.append("\n").append(f[0]).append(": ").append(f[1]);
        }
        return b.toString();
    }
}
