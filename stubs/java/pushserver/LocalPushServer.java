// Stands in for the push service's upload server (crash reports): on 127.0.0.1 with a free port, for the tests
// that start it; keeps each POST's form fields and answers the body a test gave it, else {"code":0} to a form
// that carries the plug-in's "report" field (CrashManager's upload) and {"code":1} to one that doesn't.
package pushserver;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

public class LocalPushServer {
    private final HttpServer mServer;
    private final List<Map<String, String>> mPosts = new ArrayList<>();
    private volatile String mAnswer;

    public LocalPushServer() throws IOException {
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        mServer.createContext("/", exchange -> {
            InputStream in = exchange.getRequestBody();
            if ("gzip".equals(exchange.getRequestHeaders().getFirst("Content-Encoding"))) {
                in = new GZIPInputStream(in);
            }
            Map<String, String> form = new HashMap<>();
            for (String pair : read(in).split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"),
                            URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                }
            }
            synchronized (mPosts) {
                mPosts.add(form);
            }
            String answer = mAnswer != null ? mAnswer
                    : form.getOrDefault("report", "").isEmpty() ? "{\"code\":1}" : "{\"code\":0}";
            byte[] body = answer.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        mServer.start();
    }

    /** The address to post to. */
    public String url() {
        return "http://127.0.0.1:" + mServer.getAddress().getPort() + "/report";
    }

    /** The body of every later answer. */
    public void answer(String body) {
        mAnswer = body;
    }

    /** The form fields of each request so far, in order. */
    public List<Map<String, String>> posts() {
        synchronized (mPosts) {
            return new ArrayList<>(mPosts);
        }
    }

    public void stop() {
        mServer.stop(0);
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while ((n = in.read(buf)) != -1) {
            bos.write(buf, 0, n);
        }
        return bos.toString("UTF-8");
    }
}
