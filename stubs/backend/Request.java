// Stand-in for the app's own REST backend (see BackendServer): one parsed HTTP request.
package backend;

import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Method, path and parameters of one request. Query and body parameters are merged in that order;
 * the body is read as a form whatever its Content-Type, except multipart bodies (photo uploads),
 * whose text parts become parameters and whose file parts are kept as uploads. Duplicate keys and
 * Rails-style names ("session[email]", "keywords[]") are kept as sent.
 */
final class Request {

    static final class Upload {
        final String name;
        final String filename;
        final String contentType;
        final byte[] bytes;

        Upload(String name, String filename, String contentType, byte[] bytes) {
            this.name = name;
            this.filename = filename;
            this.contentType = contentType;
            this.bytes = bytes;
        }
    }

    final String method;
    /** Path without the leading slash, e.g. "api/v4/search/searchv5". */
    final String rawPath;
    final Map<String, List<String>> params = new LinkedHashMap<String, List<String>>();
    final List<Upload> uploads = new ArrayList<Upload>();

    Request(HttpExchange exchange) throws IOException {
        method = exchange.getRequestMethod().toUpperCase();
        String path = exchange.getRequestURI().getRawPath();
        path = decode(path == null ? "" : path);
        while (path.startsWith("/")) {
            path = path.substring(1);
        }
        rawPath = path;
        parseForm(exchange.getRequestURI().getRawQuery());
        byte[] body = readAll(exchange.getRequestBody());
        if (body.length > 0) {
            String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
            String boundary = boundaryOf(contentType);
            if (boundary != null) {
                parseMultipart(body, boundary);
            } else {
                parseForm(new String(body, StandardCharsets.UTF_8));
            }
        }
    }

    /** First value of a parameter, or null. */
    String get(String name) {
        List<String> values = params.get(name);
        return (values == null || values.isEmpty()) ? null : values.get(0);
    }

    /** First value of name, else of photo[name] (uploads wrap every field), else null. */
    String getWrapped(String name) {
        String value = get(name);
        return value != null ? value : get("photo[" + name + "]");
    }

    List<String> getAll(String name) {
        List<String> values = params.get(name);
        return values == null ? new ArrayList<String>() : values;
    }

    int count(String name) {
        return getAll(name).size();
    }

    boolean has(String name) {
        return params.containsKey(name);
    }

    Upload upload() {
        return uploads.isEmpty() ? null : uploads.get(0);
    }

    private void add(String name, String value) {
        List<String> values = params.get(name);
        if (values == null) {
            values = new ArrayList<String>();
            params.put(name, values);
        }
        values.add(value);
    }

    private void parseForm(String form) {
        if (form == null || form.length() == 0) {
            return;
        }
        for (String pair : form.split("&")) {
            if (pair.length() == 0) {
                continue;
            }
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            add(decodeForm(name), decodeForm(value));
        }
    }

    private static String decodeForm(String text) {
        try {
            return URLDecoder.decode(text, "UTF-8");
        } catch (IllegalArgumentException | UnsupportedEncodingException ex) {
            return text;
        }
    }

    private static String decode(String text) {
        try {
            return URLDecoder.decode(text.replace("+", "%2B"), "UTF-8");
        } catch (IllegalArgumentException | UnsupportedEncodingException ex) {
            return text;
        }
    }

    private static String boundaryOf(String contentType) {
        if (contentType == null || !contentType.toLowerCase().startsWith("multipart/")) {
            return null;
        }
        for (String part : contentType.split(";")) {
            String trimmed = part.trim();
            if (trimmed.toLowerCase().startsWith("boundary=")) {
                String boundary = trimmed.substring("boundary=".length());
                if (boundary.startsWith("\"") && boundary.endsWith("\"") && boundary.length() > 1) {
                    boundary = boundary.substring(1, boundary.length() - 1);
                }
                return boundary;
            }
        }
        return null;
    }

    private void parseMultipart(byte[] body, String boundary) {
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delimiter, 0);
        while (pos >= 0) {
            int start = pos + delimiter.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') {
                break; // closing delimiter
            }
            // skip the CRLF after the delimiter
            if (start + 1 < body.length && body[start] == '\r' && body[start + 1] == '\n') {
                start += 2;
            }
            int next = indexOf(body, delimiter, start);
            if (next < 0) {
                break;
            }
            int end = next;
            // the part ends with CRLF before the next delimiter
            if (end >= 2 && body[end - 2] == '\r' && body[end - 1] == '\n') {
                end -= 2;
            }
            parsePart(body, start, end);
            pos = next;
        }
    }

    private void parsePart(byte[] body, int start, int end) {
        int headerEnd = indexOf(body, new byte[]{'\r', '\n', '\r', '\n'}, start);
        if (headerEnd < 0 || headerEnd > end) {
            return;
        }
        String headers = new String(body, start, headerEnd - start, StandardCharsets.UTF_8);
        String name = null;
        String filename = null;
        String contentType = null;
        for (String line : headers.split("\r\n")) {
            String lower = line.toLowerCase();
            if (lower.startsWith("content-disposition:")) {
                name = attribute(line, "name");
                filename = attribute(line, "filename");
            } else if (lower.startsWith("content-type:")) {
                contentType = line.substring("content-type:".length()).trim();
            }
        }
        int dataStart = headerEnd + 4;
        byte[] data = new byte[Math.max(0, end - dataStart)];
        System.arraycopy(body, dataStart, data, 0, data.length);
        if (name == null) {
            return;
        }
        if (filename != null) {
            uploads.add(new Upload(name, filename, contentType, data));
        } else {
            add(name, new String(data, StandardCharsets.UTF_8));
        }
    }

    private static String attribute(String header, String attribute) {
        String search = attribute + "=\"";
        int idx = 0;
        while (true) {
            idx = header.indexOf(search, idx);
            if (idx < 0) {
                return null;
            }
            // "name" must not match the tail of "filename"
            char before = idx == 0 ? ' ' : header.charAt(idx - 1);
            if (before == ' ' || before == ';') {
                int valueStart = idx + search.length();
                int valueEnd = header.indexOf('"', valueStart);
                return valueEnd < 0 ? header.substring(valueStart) : header.substring(valueStart, valueEnd);
            }
            idx += search.length();
        }
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(0, from); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int read;
        while ((read = in.read(buffer)) > 0) {
            out.write(buffer, 0, read);
        }
        return out.toByteArray();
    }
}
