package com.dralenia.peig.communication;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import java.net.InetAddress;
import java.net.ServerSocket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class CommunicationTestsTest {

    @Test
    public void theAimCheckNeedsAServerThatAcceptsTheConnection() throws Exception {
        ServerSocket aim = new ServerSocket(0, 1, InetAddress.getByName("localhost"));
        String url = "http://localhost:" + aim.getLocalPort() + "/AIM/services/R3";
        assertTrue(CommunicationTests.testCommunication(url));

        aim.close();
        assertFalse(CommunicationTests.testCommunication(url));
        assertFalse(CommunicationTests.testCommunication(null));
    }

    @Test
    public void noActiveNetworkMeansNoConnectivity() {
        Context context = RuntimeEnvironment.getApplication();
        assertTrue(CommunicationTests.testBaseConnectivity(context));

        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertFalse(CommunicationTests.testBaseConnectivity(context));
    }
}
