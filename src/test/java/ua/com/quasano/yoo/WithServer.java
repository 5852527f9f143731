package ua.com.quasano.yoo;

import org.junit.After;
import org.junit.Before;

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
        if (server != null) server.stop();
    }
}
