package ua.com.quasano.yoo;

import static ua.com.quasano.yoo.AppRunner.port;

import java.nio.file.*;
import java.util.function.UnaryOperator;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

import stubs.server.YooServer;

/** A fresh server stand-in on domain_url's port for each test */
public abstract class WithServer {
    protected YooServer server;

    @Before
    public void startServerStandIn() throws Exception {
        server = AppRunner.startServer();
    }

    @After
    public void stopServerStandIn() {
        // server is null when a test stopped it and started its own server on the port.
        if (server != null) server.stop();
    }

    /** Restarts the server stand-in on a copy of its data with one file changed; the app's request token, unknown to it, is dropped */
    protected void restartWith(String file, UnaryOperator<String> change) throws Exception {
        server.stop();
        Path data = Files.createTempDirectory("yoo-data");
        // The data is copied, so the change never touches the shared files under
        // stubs/server/data. That path is relative to the working directory.
        for (Path f : Files.newDirectoryStream(Paths.get("stubs/server/data"))) Files.copy(f, data.resolve(f.getFileName()));
        Files.writeString(data.resolve(file), change.apply(Files.readString(data.resolve(file))));
        // The server restarts on the same port() so the app still reaches it. It knows none of the
        // earlier tokens.
        server = YooServer.start(port(), data);
        RuntimeEnvironment.getApplication().getSharedPreferences("myPreferences", 0).edit().putString("request_token", "").commit();
    }
}
