package ua.com.quasano.yoo;

import static org.junit.Assert.*;
import static ua.com.quasano.yoo.AppRunner.*;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.server.YooServer;
import ua.com.quasano.yoo.utilities.DBHelper;
import ua.com.quasano.yoo.utilities.SharedPrefUtil;

@RunWith(RobolectricTestRunner.class)
public class StartAndSyncTest {
    private YooServer server;

    @Before
    public void setUp() throws Exception {
        server = startServer();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void startRegistersDeviceDownloadsFeedAndOpensOffers() {
        assertNotNull("the tutorial on a first start", startApp()[1]);
        DBHelper db = new DBHelper(RuntimeEnvironment.getApplication());
        assertEquals(5, db.getAllActions().size());
        assertEquals("Все категории", "" + db.getCategoryNames().size(), "4");
        assertFalse(SharedPrefUtil.getDeviceIdFromShared(RuntimeEnvironment.getApplication()).isEmpty());
        assertFalse(SharedPrefUtil.getRequestTokenFromShared(RuntimeEnvironment.getApplication()).isEmpty());
    }
}
