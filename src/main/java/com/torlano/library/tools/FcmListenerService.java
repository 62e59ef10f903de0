/*
 * Turns Firebase data messages into system notifications that open MainActivity, and also sends a
 * package-local "push_received" broadcast when the app is in the foreground and push control is
 * on. onCreate has to run first. On Android O and later it creates or renames the "presse_push"
 * channel. On older versions it loads a rolling list of notification ids, which onMessageReceived
 * then updates through addNewPushId so that old notifications get cancelled. getSoundFromName maps
 * a sound name to a Uri, downloadBitmap fetches an optional big-picture image, and onNewToken
 * passes refreshed tokens to Model.
 */
package com.torlano.library.tools;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.preference.PreferenceManager;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.torlano.library.R;
import com.torlano.library.model.Model;
import com.torlano.library.views.MainActivity;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.Map;
import java.util.Random;

public class FcmListenerService extends FirebaseMessagingService {
    /**
     * Keys used in three places: the incoming data map, the foreground broadcast extras and the
     * MainActivity intent extras.
     */
    private final static String EXTRA_TITLE = "title";
    private final static String EXTRA_COUNTRY = "country"; // Country Code
    private final static String EXTRA_TEXT = "text";
    private final static String EXTRA_SOUND = "sound";
    private final static String EXTRA_CHANNEL = "channel";
    private final static String EXTRA_EDITOR = "editor";
    private final static String EXTRA_IMAGE = "image";
    private final static String EXTRA_POST = "post";

    /**
     * On Android O and later the channel's sound and vibration are fixed by the system once the
     * channel exists, so changing them below only affects devices where the channel is created
     * fresh.
     */
    private final static String channelId = "presse_push";

    /**
     * Set in onCreate; onMessageReceived reads it without a null check, so it relies on onCreate
     * having run.
     */
    private SharedPreferences preferences = null;
    /**
     * Ids of the last maxPush notifications, oldest at index 0, mirrored in preferences under keys
     * "push0" to "push9"; used only before Android O.
     */
    private ArrayList<Integer> listPush;
    private int maxPush = 10;

    /**
     * Static, so every instance of the service in the process shares it; it throttles the sounds
     * of update messages.
     */
    private static long lastSoundTime = 0;

    public void onCreate() {
        super.onCreate();

        preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            final NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            // Returning here also skips the pre-O list setup, which is not used on this branch
            // anyway.
            if (notificationManager == null) return;
            final NotificationChannel channel = notificationManager.getNotificationChannel(channelId);
            if (channel == null) {
                NotificationChannel notificationChannel = new NotificationChannel(channelId, getString(R.string.channel_name_news), NotificationManager.IMPORTANCE_DEFAULT);
                notificationChannel.enableVibration(false);
                notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
                notificationChannel.setSound(getSoundFromName(this, "news"), new AudioAttributes.Builder()
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .setLegacyStreamType(AudioManager.STREAM_NOTIFICATION)
                        .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                        .build());
                notificationChannel.setShowBadge(true);
                notificationManager.createNotificationChannel(notificationChannel);
            } else {
                // Update if channel name has changed
                final String name = getString(R.string.channel_name_news);
                // Re-submitting an existing channel to createNotificationChannel changes only its
                // name and description, so the user's other channel settings are kept.
                if (name != null && !name.contentEquals(channel.getName())) {
                    channel.setName(name);
                    channel.setDescription("");
                    notificationManager.createNotificationChannel(channel);
                }
            }
        }

        // Before Android O there are no channels, so the app limits visible notifications itself
        // through listPush.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            initListPush();
        }
    }

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);

        // Null or empty tokens are ignored.
        if (!(token == null || token.equals(""))) {
            // Update the token
            Model model = Model.getInstance();
            // If no Model instance exists yet, this token is not sent on.
            if (model != null) model.update_token_api(token);
        }
    }

    /**
     * Keys that were never stored read as 0; on a first run the list is ten zeros, and
     * addNewPushId later cancels id 0 for such a slot.
     */
    private void initListPush() {
        listPush = new ArrayList<>();

        for (int idx = 0; idx < maxPush; ++idx) {
            listPush.add(preferences.getInt("push" + idx, 0));
        }
    }

    /**
     * Shifts the ring by one. With the list [a..j], adding k cancels a, writes b..j to
     * push0..push8 and k to push9, and leaves [b..k] in memory.
     */
    private void addNewPushId(int id, NotificationManager nm) {
        if (listPush == null) initListPush();

        // Cancel the oldest push
        if (nm != null) nm.cancel(listPush.get(0));
        // Without preferences only the in-memory list moves, and the history is lost when the
        // process dies.
        if (preferences != null) {
            SharedPreferences.Editor pref = preferences.edit();
            for (int idx = 0; idx < (maxPush - 1); ++idx) {
                pref.putInt("push" + idx, listPush.get(idx + 1));
            }
            pref.putInt("push" + (maxPush - 1), id);

            pref.apply();
        }

        // Keep the in-memory list in sync with the stored one
        listPush.remove(0);
        listPush.add(id);
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        super.onMessageReceived(message);

        Map<String, String> data = message.getData();
        String title = data.get(EXTRA_TITLE);
        String text = data.get(EXTRA_TEXT);
        String sound = data.get(EXTRA_SOUND);

        String channel = data.get(EXTRA_CHANNEL);
        String editor = data.get(EXTRA_EDITOR);

        String country = data.get(EXTRA_COUNTRY);
        String postId = data.get(EXTRA_POST);
        String imageUrl = data.get(EXTRA_IMAGE);

        // All three switches default to on when the user never changed them.
        boolean pushControl = preferences.getBoolean("pushControl", true);
        boolean soundControl = preferences.getBoolean("soundControl", true);
        boolean pressWithImage = preferences.getBoolean("press_with_image", true);

        // A message without text produces neither a broadcast nor a notification.
        if (!(text == null || text.length() <= 0)) {
            final Model model = Model.getInstance();

            if (model != null) {
                if (model.isAppInForeground() && pushControl) {
                    Intent intent = new Intent();
                    intent.setAction("push_received");
                    // setPackage limits delivery to receivers in this app.
                    intent.setPackage(getPackageName());

                    intent.putExtra(EXTRA_TITLE, title);
                    intent.putExtra(EXTRA_TEXT, text);
                    if (channel != null) intent.putExtra(EXTRA_CHANNEL, channel);
                    if (editor != null) intent.putExtra(EXTRA_EDITOR, editor);
                    if (country != null) intent.putExtra(EXTRA_COUNTRY, country);
                    if (postId != null) intent.putExtra(EXTRA_POST, postId);
                    sendBroadcast(intent);
                }
            }

            // An update is a message where both channel and editor are non-empty; anything else
            // counts as a plain message.
            boolean isUpdate = channel != null && !channel.equals("") && editor != null && !editor.equals("");

            // Plain messages always notify, but updates only when pushControl is on. Example:
            // channel "x", editor "y" and pushControl false means no notification.
            if ((!isUpdate) || pushControl) {

                if (title == null || title.length() == 0) {
                    title = getApplicationContext().getString(R.string.app_name);
                }

                Uri soundUri = null;
                // Before Android O the sound is attached to each notification; from O on, the
                // channel's sound applies and soundUri stays null.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                    if (isUpdate) {
                        if (soundControl && sound != null && !sound.equals("")) {
                            long currentTime = new Date().getTime();
                            // Update sounds must be more than 2000 ms apart: two updates 1.5 s
                            // apart leave the second one silent. The abs also covers a clock set
                            // backwards.
                            if (Math.abs(currentTime - lastSoundTime) > 2000) {
                                soundUri = getSoundFromName(this, sound);
                                lastSoundTime = currentTime;
                            }
                        }
                    } else {
                        // Plain messages ignore soundControl and play whatever sound they name.
                        if (sound != null && !sound.equals("")) {
                            soundUri = getSoundFromName(this, sound);
                        }
                    }
                }

                Intent intent = new Intent(this, MainActivity.class);
                intent.putExtra(EXTRA_TITLE, title);
                intent.putExtra(EXTRA_TEXT, text);
                if (channel != null) intent.putExtra(EXTRA_CHANNEL, channel);
                if (editor != null) intent.putExtra(EXTRA_EDITOR, editor);
                if (country != null) intent.putExtra(EXTRA_COUNTRY, country);
                if (postId != null) intent.putExtra(EXTRA_POST, postId);
                // Reuses an existing MainActivity at the top of the stack instead of stacking a
                // new one.
                intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);

                Resources res = getApplicationContext().getResources();
                // getIdentifier returns 0 when the app has no "notification" drawable.
                int notificationId = res.getIdentifier("notification", "drawable", getApplicationContext().getPackageName());
                NotificationCompat.Builder builder;

                String packageName;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    builder = new NotificationCompat.Builder(this, channelId)
                            .setSmallIcon(notificationId)
                            .setWhen(System.currentTimeMillis())
                            .setContentTitle(title)
                            .setContentText(text);

                    packageName = getApplicationContext().getPackageName();

                    // The accent colour is set only for app ids 16 and 17 and for the two listed
                    // package names.
                    if ((model != null && (model.app.getAppId() == 16 || model.app.getAppId() == 17))
                            || "com.torlano.sahafa".equals(packageName)
                            || "com.torlano.mypress".equals(packageName)) {
                        builder.setColor(getColor(R.color.nav_bar_color));
                    }
                } else {
                    builder = new NotificationCompat.Builder(this)
                            .setSmallIcon(notificationId)
                            .setWhen(System.currentTimeMillis())
                            .setContentTitle(title)
                            .setContentText(text);
                }

                // Image support
                Bitmap bitmap = null;
                // Any failure while loading an image is swallowed, so the notification is still
                // posted, possibly without a large icon.
                try {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        packageName = getApplicationContext().getPackageName();
                        if ((model != null && model.app.isManagingNotificationImage())
                                || "com.torlano.sahafa".equals(packageName)
                                || "com.torlano.mypress".equals(packageName)
                            ) { // App supports or this two specific Apps
                            if (imageUrl != null && imageUrl.length() > 0 && pressWithImage) {
                                bitmap = downloadBitmap(imageUrl);
                                if (bitmap != null) {
                                    // bigLargeIcon(null) hides the large icon while the
                                    // notification is expanded, so the picture is not shown twice.
                                    builder.setStyle(new NotificationCompat.BigPictureStyle().bigPicture(bitmap).bigLargeIcon(null));
                                }
                            }
                        }
                    }

                    // Without a downloaded picture, the app's "icon" drawable becomes the large
                    // icon.
                    if (bitmap == null) {
                        int icon_id = getApplicationContext().getResources().getIdentifier("icon", "drawable", getApplicationContext().getPackageName());
                        bitmap = BitmapFactory.decodeResource(getResources(), icon_id);
                    }

                    if (bitmap != null) builder.setLargeIcon(bitmap);

                } catch (Throwable throwable) {
                }

                // Build the pendingIntent and notifiy with the right notification

                Random random = new Random();
                // The same random id is used as the PendingIntent request code and the
                // notification id, so each push gets its own intent extras and does not replace an
                // earlier notification.
                int id = random.nextInt(Integer.MAX_VALUE);

                int flags = 0;
                // Android 12 and later require an explicit mutability flag on PendingIntents.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    flags = PendingIntent.FLAG_MUTABLE;
                }
                PendingIntent pendingIntent = PendingIntent.getActivity(this, id, intent, flags);
                builder.setContentIntent(pendingIntent);

                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                    // Old android version
                    builder.setSound(soundUri, AudioManager.STREAM_NOTIFICATION);
                }
                // Tapping the notification dismisses it.
                builder.setAutoCancel(true);

                NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                if (nm != null) {
                    nm.notify(id, builder.build());

                    // Only pre-O ids enter the ring, since only those versions cap the count here.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                        // Old android version
                        addNewPushId(id, nm);
                    }
                }
            }
        }
    }

    /**
     * Only "news" (the bundled raw claves sound) and "default" (the system notification sound) are
     * recognised; any other name, empty or null gives null.
     */
    private Uri getSoundFromName(Context context, String sound) {
        Uri uri = null;
        if (sound != null && sound.length() > 0) {
            if ("news".equals(sound)) {
                uri = Uri.parse("android.resource://" + context.getPackageName() + "/" + R.raw.claves);
            } else if ("default".equals(sound)) {
                uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            }
        }
        return uri;
    }

    /**
     * Follows redirects by hand because HttpURLConnection does not follow them between http and
     * https. Returns null on any failure.
     */
    private Bitmap downloadBitmap(String imageUrl) {
        Bitmap bitmap = null;
        InputStream in = null;
        HttpURLConnection httpcon = null;

        try {
            // Escapes characters such as spaces (a space becomes %20) while keeping the listed URL
            // delimiters and existing percent escapes intact.
            imageUrl = Uri.encode(imageUrl, ":/%?=&#+@;-_");

            int redirectCount = 0;

            // At most eleven requests are made: the first one plus up to ten redirects.
            do {
                URL url = new URL(imageUrl);
                // Closes the connection of the redirect response before opening the next one.
                if (httpcon != null) httpcon.disconnect(); // the redirect just followed
                httpcon = (HttpURLConnection) url.openConnection();
                httpcon.setConnectTimeout(20000);
                httpcon.setReadTimeout(20000);
                httpcon.setInstanceFollowRedirects(true);
                httpcon.setRequestProperty("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8");
                httpcon.setRequestProperty("Accept-Charset", "ISO-8859-1,UTF-8;q=0.7,*;q=0.7");
                httpcon.setRequestProperty("User-Agent", "Mozilla/5.0 (Macintosh; Intel Mac OS X 10.8; rv:19.0) Gecko/20100101 Firefox/19.0");
                // This call sends the request.
                int status = httpcon.getResponseCode();
                if (status == HttpURLConnection.HTTP_MOVED_PERM || status == HttpURLConnection.HTTP_MOVED_TEMP) {
                    String location = httpcon.getHeaderField("Location");
                    imageUrl = new URL(url, location).toExternalForm();
                } else { // Not a redirect
                    break;
                }
            } while (++redirectCount <= 10);

            in = httpcon.getInputStream();

            // decodeStream returns null when the data is not a decodable image.
            bitmap = BitmapFactory.decodeStream(in, null, null);
        } catch (Throwable throwable) {
            // Any failure gives null, so the caller falls back to the app icon.
            bitmap = null;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                }
            }
            // Releases the last connection whether the download worked or not.
            if (httpcon != null) httpcon.disconnect();
        }

        return bitmap;
    }
}
