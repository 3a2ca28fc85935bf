// Stands in for the vendor's cloud config and download servers: serves files that a test writes,
// on 127.0.0.1 with a free port, for the tests that start it.
package cloudserver;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * GET /a/b answers the file a/b under the root (a/b/index when a/b is a folder), and
 * GET /a?...regionName=r... the file a/r (the newer cloud's queries); 404 when there is none,
 * 500 for a path given to fail(). In a served file, ${md5:x/y} becomes the md5 (hex) of the
 * file x/y, so a config's md5 follows its content.
 */
public class LocalCloudServer {
    private static final Pattern REGION = Pattern.compile("regionName=([^&?]+)");
    private static final Pattern MD5_TOKEN = Pattern.compile("\\$\\{md5:([^}]+)\\}");

    private final File mRoot;
    private final HttpServer mServer;
    private final List<String> mRequests = new ArrayList<>();
    private final List<String> mFailing = new ArrayList<>();

    public LocalCloudServer(File root) throws IOException {
        mRoot = root;
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        mServer.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath().substring(1);
            Matcher region = REGION.matcher(String.valueOf(exchange.getRequestURI().getQuery()));
            if (region.find()) {
                path += "/" + region.group(1);
            }
            synchronized (mRequests) {
                mRequests.add(path);
            }
            File file = new File(mRoot, path);
            if (file.isDirectory()) {
                file = new File(file, "index");
            }
            int code = mFailing.contains(path) ? 500 : file.isFile() ? 200 : 404;
            byte[] body = code == 200 ? Files.readAllBytes(file.toPath()) : new byte[0];
            String text = new String(body, StandardCharsets.UTF_8);
            if (text.contains("${md5:")) {
                body = fill(text).getBytes(StandardCharsets.UTF_8);
            }
            exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        mServer.start();
    }

    /** The base address, ending in '/'. */
    public String url() {
        return "http://127.0.0.1:" + mServer.getAddress().getPort() + "/";
    }

    /** Writes the file served at path. */
    public void put(String path, String content) throws IOException {
        put(path, content.getBytes(StandardCharsets.UTF_8));
    }

    public void put(String path, byte[] content) throws IOException {
        File file = new File(mRoot, path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), content);
    }

    /** Answers 500 at path from now on. */
    public void fail(String path) {
        mFailing.add(path);
    }

    /** The paths asked for so far, in order. */
    public List<String> requests() {
        synchronized (mRequests) {
            return new ArrayList<>(mRequests);
        }
    }

    public void stop() {
        mServer.stop(0);
    }

    private String fill(String text) throws IOException {
        Matcher m = MD5_TOKEN.matcher(text);
        StringBuffer out = new StringBuffer();
        while (m.find()) {
            m.appendReplacement(out, md5(Files.readAllBytes(new File(mRoot, m.group(1)).toPath())));
        }
        return m.appendTail(out).toString();
    }

    public static String md5(String text) {
        return md5(text.getBytes(StandardCharsets.UTF_8));
    }

    public static String md5(byte[] content) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(content)) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
