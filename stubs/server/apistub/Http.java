// Stand-in for the app's API server, for tests and local runs: request parsing, multipart, JSON writing, dates.
package apistub;

import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class Http {
    private Http() {}

    /** An error answer: HTTP status, with the same value as the body's statusCode. */
    static final class ApiError extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int status;
        final String error;

        ApiError(int status, String error, String message) {
            super(message);
            this.status = status;
            this.error = error;
        }
    }

    static ApiError error(int status, String message) {
        String error = switch (status) {
            case 400 -> "bad_request";
            case 401 -> "unauthorized";
            case 403 -> "forbidden";
            case 404 -> "not_found";
            case 405 -> "method_not_allowed";
            case 409 -> "conflict";
            default -> "error";
        };
        return new ApiError(status, error, message);
    }

    record Part(String name, String filename, String contentType, byte[] data) {}

    record Resp(int status, String contentType, byte[] body) {}

    /** One parsed request: host without port, decoded path, query and body parameters, file parts. */
    static final class Req {
        final String method, host, path;
        final Map<String, String> query = new LinkedHashMap<>();
        final Map<String, String> form = new LinkedHashMap<>();
        final Map<String, Part> files = new LinkedHashMap<>();
        final String authorization;

        Req(HttpExchange ex) throws IOException {
            method = ex.getRequestMethod().toUpperCase(Locale.ROOT);
            String h = ex.getRequestHeaders().getFirst("Host");
            h = h == null ? "" : h.trim().toLowerCase(Locale.ROOT);
            host = h.contains(":") ? h.substring(0, h.indexOf(':')) : h;
            path = ex.getRequestURI().getPath();
            authorization = ex.getRequestHeaders().getFirst("Authorization");
            parseForm(ex.getRequestURI().getRawQuery(), null, query);
            byte[] body = readAll(ex.getRequestBody());
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            String lower = type == null ? "" : type.toLowerCase(Locale.ROOT);
            if (lower.startsWith("multipart/form-data")) {
                String boundary = headerParam(type, "boundary");
                if (boundary == null) throw error(400, "multipart body without boundary");
                for (Part p : multipart(body, boundary)) {
                    if (p.filename() != null) files.put(p.name(), p);
                    else form.put(p.name(), text(p.data(), headerParam(p.contentType(), "charset")));
                }
            } else if (body.length > 0) {
                parseForm(new String(body, StandardCharsets.ISO_8859_1), headerParam(type, "charset"), form);
            }
        }

        /** A body parameter, or else a query parameter of that name. */
        String param(String name) {
            String v = form.get(name);
            return v != null ? v : query.get(name);
        }

        String bearer() {
            if (authorization == null) return null;
            String a = authorization.trim();
            return a.regionMatches(true, 0, "Bearer ", 0, 7) ? a.substring(7).trim() : null;
        }
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toByteArray();
    }

    /** A parameter of a header value, e.g. charset of "text/plain; charset=UTF-8"; quotes removed. */
    static String headerParam(String headerValue, String name) {
        if (headerValue == null) return null;
        Matcher m = Pattern.compile("(?i)(?:^|;)\\s*" + name + "\\s*=\\s*(\"[^\"]*\"|[^;]*)").matcher(headerValue);
        if (!m.find()) return null;
        String v = m.group(1).trim();
        return v.startsWith("\"") ? v.substring(1, v.length() - 1) : v;
    }

    /** Parses a=1&b=2; without a declared charset, UTF-8 is tried and ISO-8859-1 taken if it does not fit. */
    static void parseForm(String raw, String charset, Map<String, String> into) {
        if (raw == null || raw.isEmpty()) return;
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq), v = eq < 0 ? "" : pair.substring(eq + 1);
            into.putIfAbsent(text(percentDecode(k), charset), text(percentDecode(v), charset));
        }
    }

    static byte[] percentDecode(String s) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '+') out.write(' ');
            else if (c == '%' && i + 2 < s.length()
                    && Character.digit(s.charAt(i + 1), 16) >= 0 && Character.digit(s.charAt(i + 2), 16) >= 0) {
                out.write(Integer.parseInt(s.substring(i + 1, i + 3), 16));
                i += 2;
            } else {
                byte[] b = String.valueOf(c).getBytes(StandardCharsets.UTF_8);
                out.write(b, 0, b.length);
            }
        }
        return out.toByteArray();
    }

    static String text(byte[] bytes, String charset) {
        if (charset != null) {
            try {
                return new String(bytes, Charset.forName(charset));
            } catch (RuntimeException unknownCharset) {
                // fall through to the guess below
            }
        }
        try {
            return StandardCharsets.UTF_8.newDecoder().onMalformedInput(CodingErrorAction.REPORT)
                    .onUnmappableCharacter(CodingErrorAction.REPORT).decode(ByteBuffer.wrap(bytes)).toString();
        } catch (CharacterCodingException e) {
            return new String(bytes, StandardCharsets.ISO_8859_1);
        }
    }

    static List<Part> multipart(byte[] body, String boundary) {
        List<Part> parts = new ArrayList<>();
        byte[] first = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] next = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] blank = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, first, 0);
        if (pos < 0) throw error(400, "multipart body without its boundary");
        pos += first.length;
        while (pos + 1 < body.length && !(body[pos] == '-' && body[pos + 1] == '-')) {
            int headStart = indexOf(body, "\r\n".getBytes(StandardCharsets.ISO_8859_1), pos) + 2;
            int headEnd = indexOf(body, blank, headStart);
            int end = indexOf(body, next, headStart);
            if (headStart < 2 || headEnd < 0 || end < 0 || headEnd > end) throw error(400, "malformed multipart body");
            String headers = new String(body, headStart, headEnd - headStart, StandardCharsets.UTF_8);
            String disposition = null, type = null;
            for (String line : headers.split("\r\n")) {
                int colon = line.indexOf(':');
                if (colon < 0) continue;
                String name = line.substring(0, colon).trim();
                if (name.equalsIgnoreCase("Content-Disposition")) disposition = line.substring(colon + 1).trim();
                if (name.equalsIgnoreCase("Content-Type")) type = line.substring(colon + 1).trim();
            }
            String name = headerParam(disposition, "name");
            if (name != null) {
                parts.add(new Part(name, headerParam(disposition, "filename"), type,
                        Arrays.copyOfRange(body, headEnd + blank.length, end)));
            }
            pos = end + next.length;
        }
        return parts;
    }

    static int indexOf(byte[] hay, byte[] needle, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= hay.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++) if (hay[i + j] != needle[j]) continue outer;
            return i;
        }
        return -1;
    }

    // ---- answers ----

    /** An ordered JSON object from key/value pairs; pairs whose value is null are left out. */
    static Map<String, Object> obj(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) if (kv[i + 1] != null) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    /** A JSON answer whose body carries "statusCode" equal to the HTTP status, then the given fields. */
    static Resp json(int status, Object... kv) {
        Map<String, Object> m = obj("statusCode", status);
        m.putAll(obj(kv));
        return new Resp(status, "application/json; charset=utf-8", toJson(m).getBytes(StandardCharsets.UTF_8));
    }

    static Resp ok(Object... kv) {
        return json(200, kv);
    }

    static String toJson(Object o) {
        StringBuilder sb = new StringBuilder();
        write(sb, o);
        return sb.toString();
    }

    private static void write(StringBuilder sb, Object o) {
        if (o == null) {
            sb.append("null");
        } else if (o instanceof Number || o instanceof Boolean) {
            sb.append(o);
        } else if (o instanceof Map<?, ?> m) {
            sb.append('{');
            boolean firstEntry = true;
            for (Map.Entry<?, ?> e : m.entrySet()) {
                if (!firstEntry) sb.append(',');
                firstEntry = false;
                write(sb, String.valueOf(e.getKey()));
                sb.append(':');
                write(sb, e.getValue());
            }
            sb.append('}');
        } else if (o instanceof Collection<?> c) {
            sb.append('[');
            boolean firstItem = true;
            for (Object x : c) {
                if (!firstItem) sb.append(',');
                firstItem = false;
                write(sb, x);
            }
            sb.append(']');
        } else {
            String s = o.toString();
            sb.append('"');
            for (int i = 0; i < s.length(); i++) {
                char c = s.charAt(i);
                switch (c) {
                    case '"' -> sb.append("\\\"");
                    case '\\' -> sb.append("\\\\");
                    case '\n' -> sb.append("\\n");
                    case '\r' -> sb.append("\\r");
                    case '\t' -> sb.append("\\t");
                    default -> {
                        if (c < 0x20) sb.append(String.format("\\u%04x", (int) c));
                        else sb.append(c);
                    }
                }
            }
            sb.append('"');
        }
    }

    /** Parses the JSON array text the app sends for group ids, e.g. "[3,5]". */
    static List<Integer> intArray(String text) {
        List<Integer> ids = new ArrayList<>();
        if (text == null || text.isBlank()) return ids;
        String t = text.trim();
        if (!t.startsWith("[") || !t.endsWith("]")) throw error(400, "expected a JSON array of ids: " + text);
        for (String s : t.substring(1, t.length() - 1).split(",")) {
            s = s.trim().replace("\"", "");
            if (s.isEmpty()) continue;
            try {
                ids.add(Integer.parseInt(s));
            } catch (NumberFormatException e) {
                throw error(400, "not an id: " + s);
            }
        }
        return ids;
    }

    private static final DateTimeFormatter DATE =
            DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US).withZone(ZoneOffset.UTC);

    /** The app's date form, e.g. 2026-12-16T19:00:00+0000. */
    static String date(long millis) {
        return DATE.format(Instant.ofEpochMilli(millis));
    }
}
