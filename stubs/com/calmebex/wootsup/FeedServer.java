// Stand-in for the Woot feed server, which can't be had here: okhttp's MockWebServer on
// 127.0.0.1 serving the files of a folder. GET /<name> answers <folder>/<name> with every
// "{host}" of a .json feed file replaced by this server's URL (other files' bytes unchanged), or
// 404 when there is no such file.

package com.calmebex.wootsup;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

public class FeedServer {
    private final MockWebServer server = new MockWebServer();

    public static FeedServer start(final File folder) throws IOException {
        final FeedServer feedServer = new FeedServer();
        feedServer.server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) throws InterruptedException {
                File file = new File(folder, request.getRequestUrl().encodedPath().substring(1));
                try {
                    byte[] bytes = Files.readAllBytes(file.toPath());
                    if (!file.getName().endsWith(".json"))
                        return new MockResponse().setBody(new Buffer().write(bytes));
                    String text = new String(bytes, StandardCharsets.UTF_8);
                    return new MockResponse().setBody(text.replace("{host}", feedServer.url()));
                } catch (IOException e) {
                    return new MockResponse().setResponseCode(404);
                }
            }
        });
        feedServer.server.start(InetAddress.getByName("127.0.0.1"), 0);
        return feedServer;
    }

    public String url() {
        return "http://127.0.0.1:" + server.getPort();
    }

    public void shutdown() throws IOException {
        server.shutdown();
    }
}
