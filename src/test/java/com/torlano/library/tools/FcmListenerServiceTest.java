package com.torlano.library.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.service.notification.StatusBarNotification;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import com.google.firebase.messaging.RemoteMessage;
import com.sun.net.httpserver.HttpServer;
import com.torlano.lebanon.App;
import com.torlano.library.R;
import com.torlano.library.model.AppInterface;
import com.torlano.library.model.Model;
import com.torlano.library.views.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class FcmListenerServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

    private static RemoteMessage push(String... keyValues) {
        Map<String, String> data = new HashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) data.put(keyValues[i], keyValues[i + 1]);
        return new RemoteMessage.Builder("sender@fcm.googleapis.com").setData(data).build();
    }

    private FcmListenerService service() {
        return Robolectric.setupService(FcmListenerService.class);
    }

    private Notification onlyNotification() {
        assertEquals(1, nm.getActiveNotifications().length);
        return nm.getActiveNotifications()[0].getNotification();
    }

    private Notification posted(String text) {
        for (StatusBarNotification posted : nm.getActiveNotifications()) {
            if (text.equals(posted.getNotification().extras.getString(Notification.EXTRA_TEXT))) return posted.getNotification();
        }
        return null;
    }

    @Test
    public void startJoinsLebanonSettingsToLibrary() {
        assertTrue(Model.getInstance().app instanceof App);
        assertEquals(6, Model.getInstance().app.getAppId());
        assertFalse(Model.getInstance().app.isManagingNotificationImage());
    }

    @Test
    public void createsNewsChannelAndRenamesAnOldOne() {
        service();
        NotificationChannel channel = nm.getNotificationChannel("presse_push");
        assertEquals("News", channel.getName().toString());
        assertEquals(Uri.parse("android.resource://com.torlano.lebanon/" + R.raw.claves), channel.getSound());
        assertEquals(AudioAttributes.USAGE_NOTIFICATION, channel.getAudioAttributes().getUsage());
        assertFalse(channel.shouldVibrate());
        assertEquals(Notification.VISIBILITY_PUBLIC, channel.getLockscreenVisibility());
        assertTrue(channel.canShowBadge());

        nm.deleteNotificationChannel("presse_push");
        nm.createNotificationChannel(new NotificationChannel("presse_push", "Old", NotificationManager.IMPORTANCE_DEFAULT));
        service();
        assertEquals("News", nm.getNotificationChannel("presse_push").getName().toString());
    }

    @Test
    public void newTokenIsRegisteredWithTheAppId() throws IOException {
        FcmListenerService service = service();
        service.onNewToken("lost while the backend is down");
        int port = Uri.parse(app.getString(R.string.token_api_url)).getPort();
        HttpServer tokenApi = stubs.TokenApi.start(port);
        try {
            service.onNewToken("");
            service.onNewToken("token-1");
            HttpURLConnection get = (HttpURLConnection) new URL("http://localhost:" + port + "/token?app=6").openConnection();
            try (InputStream in = get.getInputStream()) {
                assertEquals("token-1\n", new String(in.readAllBytes()));
            }
        } finally {
            tokenApi.stop(0);
        }
    }

    @Test
    public void pushIsPostedAndTapOpensMainActivity() throws Exception {
        service().onMessageReceived(push("title", "Beirut", "text", "Port reopens", "post", "42"));
        Notification n = onlyNotification();
        assertEquals("presse_push", n.getChannelId());
        assertEquals("Beirut", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Port reopens", n.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(R.drawable.notification, n.getSmallIcon().getResId());
        assertNotNull(n.getLargeIcon());
        assertTrue((n.flags & Notification.FLAG_AUTO_CANCEL) != 0);

        n.contentIntent.send(app, 0, null, null, null);
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals("42", opened.getStringExtra("post"));
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class, opened).setup();
        assertShows(screen.get(), "Beirut", "Port reopens");
        assertEquals(Manifest.permission.POST_NOTIFICATIONS,
                shadowOf(screen.get()).getLastRequestedPermission().requestedPermissions[0]);

        nm.cancelAll();
        service().onMessageReceived(push("title", "Tripoli", "text", "Fair opens"));
        screen.newIntent(shadowOf(onlyNotification().contentIntent).getSavedIntent());
        assertShows(screen.get(), "Tripoli", "Fair opens");
    }

    @Test
    public void pushRules() {
        FcmListenerService service = service();
        service.onMessageReceived(push("title", "No text"));
        assertEquals(0, nm.getActiveNotifications().length);

        service.onMessageReceived(push("text", "Untitled"));
        assertEquals("Lebanon News", onlyNotification().extras.getString(Notification.EXTRA_TITLE));

        nm.cancelAll();
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("pushControl", false).commit();
        service.onMessageReceived(push("text", "Update", "channel", "3", "editor", "7"));
        assertEquals(0, nm.getActiveNotifications().length);
        service.onMessageReceived(push("text", "Breaking"));
        assertEquals(1, nm.getActiveNotifications().length);
    }

    @Test
    public void foregroundScreenReceivesPushBroadcast() {
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
        assertTrue(Model.getInstance().isAppInForeground());
        service().onMessageReceived(push("title", "Live", "text", "Vote count"));
        shadowOf(Looper.getMainLooper()).idle();
        assertShows(screen.get(), "Live", "Vote count");

        screen.pause();
        assertFalse(Model.getInstance().isAppInForeground());
    }

    @Test
    public void imagePushShowsFetchedPictureAndFailedFetchStillPosts() throws Exception {
        byte[] png = Files.readAllBytes(Paths.get("src/main/res/drawable/icon.png"));
        HttpServer images = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        images.createContext("/", exchange -> {
            if (exchange.getRequestURI().getPath().equals("/moved")) {
                exchange.getResponseHeaders().add("Location", "/picture.png");
                exchange.sendResponseHeaders(302, -1);
            } else {
                exchange.sendResponseHeaders(200, png.length);
                exchange.getResponseBody().write(png);
            }
            exchange.close();
        });
        images.start();
        ServerSocket lost = new ServerSocket(0, 1, InetAddress.getByName("localhost"));
        FutureTask<Integer> notFound = new FutureTask<>(() -> {
            try (Socket client = lost.accept()) {
                BufferedReader request = new BufferedReader(new InputStreamReader(client.getInputStream()));
                while (!request.readLine().isEmpty()) { }
                client.getOutputStream().write("HTTP/1.1 404 Not Found\r\nContent-Length: 9\r\n\r\nNot found".getBytes());
                client.setSoTimeout(5000);
                return client.getInputStream().read(); // -1 once the app lets the connection go
            }
        });
        new Thread(notFound).start();
        String base = "http://localhost:" + images.getAddress().getPort();
        Model.getInstance().app = new AppInterface() {
            public int getAppId() { return 6; }
            public boolean isManagingNotificationImage() { return true; }
        };
        try {
            FcmListenerService service = service();
            service.onMessageReceived(push("text", "Photo", "image", base + "/moved"));
            assertEquals("android.app.Notification$BigPictureStyle",
                    onlyNotification().extras.getString(Notification.EXTRA_TEMPLATE));

            nm.cancelAll();
            service.onMessageReceived(push("text", "Lost photo", "image", "http://localhost:" + lost.getLocalPort() + "/missing"));
            assertNull(onlyNotification().extras.getString(Notification.EXTRA_TEMPLATE));
            assertEquals(-1, (int) notFound.get(10, TimeUnit.SECONDS));
        } finally {
            images.stop(0);
            lost.close();
        }
    }

    @Test
    public void beforeOreoSoundsAndKeepsTheLastTenPushes() {
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.N_MR1);
        try {
            FcmListenerService service = service();
            service.onMessageReceived(push("text", "First", "sound", "news"));
            service.onMessageReceived(push("text", "Update", "channel", "3", "editor", "7", "sound", "default"));
            service.onMessageReceived(push("text", "Update soon after", "channel", "3", "editor", "7", "sound", "default"));
            assertEquals(Uri.parse("android.resource://com.torlano.lebanon/" + R.raw.claves), posted("First").sound);
            assertNotNull(posted("Update").sound);
            assertNull(posted("Update soon after").sound);

            for (int i = 4; i <= 10; i++) service.onMessageReceived(push("text", "Push " + i));
            assertEquals(10, nm.getActiveNotifications().length);
            service.onMessageReceived(push("text", "Push 11"));
            assertEquals(10, nm.getActiveNotifications().length);
            assertNull(posted("First"));
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 35);
        }
    }

    private static void assertShows(MainActivity screen, String title, String text) {
        assertEquals(title, ((TextView) screen.findViewById(R.id.title)).getText().toString());
        assertEquals(text, ((TextView) screen.findViewById(R.id.text)).getText().toString());
    }
}
