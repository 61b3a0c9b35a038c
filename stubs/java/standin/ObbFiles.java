// Stands in for the game's file server: blank placeholder expansion files (zips of STORED entries) under /ray/, served with HTTP Range.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Hangs on the API stand-in and points the setting ray.fileserver.url at it. It starts with the
 * two placeholder files the game asks for; a test may put others (or other entries) in their place.
 */
public final class ObbFiles implements HttpHandler {
    public static final String MAIN = "main.142.com.zalvenix.ray.google.obb";
    public static final String PATCH = "patch.142.com.zalvenix.ray.google.obb";

    private static ObbFiles shared;

    private final Map<String, byte[]> files = new HashMap<>();

    public static synchronized ObbFiles shared() {
        ApiStandIn server = ApiStandIn.shared();
        if (shared == null) {
            shared = new ObbFiles();
            shared.reset();
            server.route("/ray/", shared);
        }
        System.setProperty("ray.fileserver.url", server.baseUrl() + "/ray/");
        return shared;
    }

    /** Back to the two placeholder files, one small text entry each. */
    public synchronized void reset() {
        files.clear();
        put(MAIN, entries("placeholder.txt", "main expansion file placeholder"));
        put(PATCH, entries("placeholder.txt", "patch expansion file placeholder"));
    }

    /** Name, text, name, text... as zip entries, in that order. */
    public static Map<String, byte[]> entries(String... nameAndText) {
        Map<String, byte[]> m = new LinkedHashMap<>();
        for (int i = 0; i + 1 < nameAndText.length; i += 2) {
            m.put(nameAndText[i], nameAndText[i + 1].getBytes(StandardCharsets.UTF_8));
        }
        return m;
    }

    public synchronized void put(String name, Map<String, byte[]> entries) {
        files.put(name, zip(entries));
    }

    public synchronized byte[] get(String name) {
        return files.get(name);
    }

    /** A zip whose entries are stored uncompressed, so they can be read in place. */
    public static byte[] zip(Map<String, byte[]> entries) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ZipOutputStream zip = new ZipOutputStream(out);
            for (Map.Entry<String, byte[]> e : entries.entrySet()) {
                ZipEntry entry = new ZipEntry(e.getKey());
                CRC32 crc = new CRC32();
                crc.update(e.getValue());
                entry.setMethod(ZipEntry.STORED);
                entry.setSize(e.getValue().length);
                entry.setCompressedSize(e.getValue().length);
                entry.setCrc(crc.getValue());
                zip.putNextEntry(entry);
                zip.write(e.getValue());
                zip.closeEntry();
            }
            zip.close();
            return out.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static final Pattern RANGE = Pattern.compile("bytes=(\\d+)-");

    /** 200 with the whole file, 206 from a Range start, 416 past the end, 404 for other names. */
    @Override
    public void handle(HttpExchange ex) throws IOException {
        String name = ex.getRequestURI().getPath().substring("/ray/".length());
        byte[] data = get(name);
        try {
            if (data == null) {
                ex.sendResponseHeaders(404, -1);
                return;
            }
            int from = 0;
            boolean partial = false;
            String range = ex.getRequestHeaders().getFirst("Range");
            Matcher m = range == null ? null : RANGE.matcher(range);
            if (m != null && m.matches()) {
                long start = Long.parseLong(m.group(1));
                if (start >= data.length) {
                    ex.getResponseHeaders().set("Content-Range", "bytes */" + data.length);
                    ex.sendResponseHeaders(416, -1);
                    return;
                }
                from = (int) start;
                partial = true;
                ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (data.length - 1) + "/" + data.length);
            }
            ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
            ex.sendResponseHeaders(partial ? 206 : 200, data.length - from);
            OutputStream os = ex.getResponseBody();
            os.write(data, from, data.length - from);
        } finally {
            ex.close();
        }
    }
}
