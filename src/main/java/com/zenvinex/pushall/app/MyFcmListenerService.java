/*
 * Turns each FCM data message into a system notification. onMessageReceived reads the message
 * fields, fetches the icon and big image through loadImage, and hands everything to
 * showNotification. loadImage keeps downloaded images in cacheDir under the MD5 of their URL, so
 * cacheDir must be set first. showNotification reports receipt to the server, builds open and
 * dismiss broadcasts that carry url, lid and regId, scales the images, adds JSON-defined action
 * buttons, applies the user's sound, vibration and light settings, and posts the result under an
 * id taken from lid.
 */
package com.zenvinex.pushall.app;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.content.ContextCompat;
import android.util.DisplayMetrics;
import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyFcmListenerService extends FirebaseMessagingService {

    /**
     * Both are set at the start of each showNotification call and read by the background task it
     * starts.
     */
    AppUtil apiClient;
    String regId;
    /**
     * Public so other classes, such as HomeActivity, can set it; it stays null until
     * onMessageReceived or a caller sets it.
     */
    public File cacheDir = null;

    private void showNotification(String text, String classId, String url, String title, String idMsg, Bitmap iconBitmap, Bitmap bigImageBitmap, Map<String, String> map) {
        int notificationId = 0;

        try {
            // A non-numeric lid gives id 0, so such messages share one id and replace each other.
            notificationId = Integer.parseInt(idMsg);
        } catch (NumberFormatException e) {
            notificationId = 0;
        }

        Context context = app.getContext();

        apiClient = new AppUtil();
        regId = AppPrefs.getPref("regId");

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        if (regId.isEmpty()) {
            // Falls back to the live FCM token when none is stored.
            regId = FirebaseInstanceId.getInstance().getToken();
        }
        Intent broadCastIntent = new Intent(context, OpenBroadcastReceiver.class);
        // The id in the action keeps each notification's intent distinct, since PendingIntents
        // that differ only in extras count as the same.
        broadCastIntent.setAction("com.zenvinex.pushall.app.OPEN" + notificationId);

        // Any URL shorter than 6 characters is replaced with the site root.
        if (url.length() < 6) {
            url = "https://notifyhub.example";
            Log.e("AppUtil", "Wrong url " + "https://notifyhub.example");
        }

        broadCastIntent.putExtra("url", url);
        broadCastIntent.putExtra("lid", idMsg);
        broadCastIntent.putExtra("regId", regId);

        // FLAG_CANCEL_CURRENT cancels an earlier matching PendingIntent so the new extras take
        // effect.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(
                context, 0, broadCastIntent, PendingIntent.FLAG_CANCEL_CURRENT);

        // Sent to CloseBroadcastReceiver as the delete intent when the user dismisses the
        // notification.
        Intent broadCastIntentClose = new Intent(this, CloseBroadcastReceiver.class);
        broadCastIntentClose.setAction("com.zenvinex.pushall.app.CANCEL" + notificationId);

        broadCastIntentClose.putExtra("url", url);
        broadCastIntentClose.putExtra("lid", idMsg);
        broadCastIntentClose.putExtra("regId", regId);

        PendingIntent pendingIntentClose = PendingIntent.getBroadcast(
                context, 0, broadCastIntentClose, PendingIntent.FLAG_CANCEL_CURRENT);

        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                // Reports status "1" for this message id; the returned string is not used.
                return apiClient.postRegIdStatus(regId, idMsg, "1");
            }
        }.execute(null, null, null);

        // Built before the icon is scaled, so the wearable background gets the original bitmap.
        NotificationCompat.WearableExtender style = new NotificationCompat.WearableExtender().setHintHideIcon(false)
                .setBackground(iconBitmap);

        if (iconBitmap != null) {
            Resources r = getApplicationContext().getResources();
            int heightPx = (int) r.getDimension(android.R.dimen.notification_large_icon_height);
            int widthPx = (int) r.getDimension(android.R.dimen.notification_large_icon_width);
            int heightIcon = iconBitmap.getHeight();
            int widthIcon = iconBitmap.getWidth();

            // Fits the image in the large-icon box keeping its aspect ratio: a 64x64 box and a
            // 200x100 image give height 64*100/200 = 32, so 64x32.
            if (widthIcon > heightIcon) {
                heightPx = heightPx * heightIcon / widthIcon;
            } else {
                widthPx = widthPx * widthIcon / heightIcon;
            }

            iconBitmap = Bitmap.createScaledBitmap(iconBitmap, widthPx, heightPx, true);
        }

        if (bigImageBitmap != null) {

            int widthPx = dpToPx(512);
            int heightIcon = bigImageBitmap.getHeight();
            int widthIcon = bigImageBitmap.getWidth();

            // Fixes the width at 512 dp and keeps the ratio: with 1024 px width, an 800x600 image
            // becomes 1024x768.
            heightIcon = (widthPx * heightIcon / widthIcon);

            bigImageBitmap = scaleBitmap(bigImageBitmap, widthPx, heightIcon);

        }

        int priority;
        try {
            // A missing key becomes the string "null", which fails to parse, so priority falls
            // back to 0.
            priority = Integer.parseInt("" + map.get("priority"));
        } catch (NumberFormatException e) {
            priority = 0;
        }

        long pubtime;
        try {
            // The time comes in seconds; appending "000" makes milliseconds, so "1500" becomes
            // 1500000. A missing or bad value uses the current time.
            pubtime = Long.parseLong(map.get("time")+"000");
        } catch (NumberFormatException e) {
            pubtime = System.currentTimeMillis();
        }

        int subID;

        try {
            subID = Integer.parseInt("" + map.get("subid"));
        } catch (NumberFormatException e) {
            subID = 0;
        }

        String subname = map.get("subname");

        if (subname == null) subname = "NotifyHub";

        // Notification groups are used on API levels above M
        boolean useGroups = false;
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
            useGroups = true;
        }

        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this);

        if (useGroups) {
            // The group summary is posted under subID, with the subscription name as the group key
            // that the message joins further on.
            notificationManager.notify(subID,
                    new NotificationCompat.Builder(this).setContentTitle(subname).setAutoCancel(true).setSmallIcon(R.mipmap.ic_launcher).setGroupSummary(true).setGroup(subname).setStyle(
                            new NotificationCompat.MessagingStyle(subname)).setColor(ContextCompat.getColor(context, R.color.blue)).setSubText(subname)
                            .build());
        }

        // The empty vibration pattern is replaced further on when vibration is enabled.
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context)
                .setSmallIcon(R.mipmap.ic_launcher).setAutoCancel(true).setWhen(pubtime).setTicker(title)
                .setLargeIcon(iconBitmap).setContentTitle(title).setContentText(text).setVibrate(new long[0])
                .extend(style).setSubText(subname).setGroupSummary(false).setColor(ContextCompat.getColor(context, R.color.blue));


        // Without a big image, BigTextStyle lets long text expand.
        if (bigImageBitmap == null) notificationBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(text));
        else {
            NotificationCompat.BigPictureStyle bigPictureStyle = new NotificationCompat.BigPictureStyle().bigPicture(bigImageBitmap);

            notificationBuilder.setStyle(bigPictureStyle);
            Log.e("NotifyHub Not", "BIG IMAGE STYLE!");
        }

        // "actions" is a JSON array of objects with an optional "title" and "action" URL. A
        // missing key gives "null", which fails to parse as an array, is caught, and adds no
        // buttons.
        String strActions = "" + map.get("actions");
        if (strActions.length() > 1) {
            try {
                JSONArray jsonActions = new JSONArray(strActions);

                for (int i = 0; i < jsonActions.length(); i++) {
                    PendingIntent actionPendingIntent;
                    JSONObject jsonAction = jsonActions.getJSONObject(i);

                    String actionTitle = "";
                    if (jsonAction.has("title")) actionTitle = jsonAction.getString("title");

                    // An action with a URL gets its own broadcast; one without reuses the main
                    // open intent, so the button acts like tapping the notification.
                    if (jsonAction.has("action")) {
                        String actionUrl = jsonAction.getString("action");

                        Intent broadCastIntentAction = new Intent(context, OpenBroadcastReceiver.class);
                        // The index keeps each action's PendingIntent, and so its URL, apart from the others.
                        broadCastIntentAction.setAction("com.zenvinex.pushall.app.OPEN" + notificationId + "." + i);

                        if (actionUrl.length() < 6) {
                            actionUrl = "https://notifyhub.example";
                            Log.e("AppUtil", "Wrong url " + url);
                        }

                        broadCastIntentAction.putExtra("url", actionUrl);
                        broadCastIntentAction.putExtra("lid", idMsg);
                        broadCastIntentAction.putExtra("regId", regId);

                        // FLAG_UPDATE_CURRENT keeps any existing PendingIntent and puts the newest
                        // extras into it.
                        actionPendingIntent = PendingIntent.getBroadcast(context, notificationId,
                                broadCastIntentAction, PendingIntent.FLAG_UPDATE_CURRENT);
                    } else {
                        actionPendingIntent = PendingIntent.getBroadcast(context, notificationId,
                                broadCastIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                    }

                    NotificationCompat.Action action = new NotificationCompat.Action.Builder(android.R.drawable.ic_menu_send, actionTitle,
                            actionPendingIntent).build();
                    notificationBuilder.addAction(action);
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }

        }

        Log.e("NotifyHub Not", "Set Group " + subname);
        if (useGroups) {
            notificationBuilder.setGroup(subname);
        }

        // The master switch, on by default; when off, no light, sound or vibration is added.
        if (sharedPref.getBoolean("notifications_new_message", true)) {

            // Lights, ringtone and vibration
            notificationBuilder.setLights(Color.rgb(0, 153, 204), 3000, 3000);

            // Stored as a string, default "-1". Sound plays when the value is -1, or when it is 0
            // and priority is 1; positive values never play it. For example, 0 with priority 0
            // stays silent.
            int preferenceSound = Integer.parseInt(sharedPref.getString("notifications_when_sound", "-1"));
            if ((preferenceSound <= 0) && (priority == 1 || preferenceSound == -1)) {
                String ringtonePreference = sharedPref.getString("notifications_new_message_ringtone", "");

                Log.e("NotifyHub Not", "Sound " + ringtonePreference);

                if (ringtonePreference.length() == 0) {
                    // An empty ringtone setting means the system default notification sound.
                    notificationBuilder.setSound(Settings.System.DEFAULT_NOTIFICATION_URI);
                } else {
                    notificationBuilder.setSound(Uri.parse(ringtonePreference));
                }
            }

            int preferenceVibrate = Integer.parseInt(sharedPref.getString("notifications_when_vibrate", "-1"));
            if ((preferenceVibrate <= 0) && (priority == 1 || preferenceVibrate == -1)) {
                // Waits 100 ms, then vibrates for 500 ms.
                notificationBuilder.setVibrate(new long[]{100, 500});
            }
        }

        // Priority 1 maps to high and -1 to low; any other value keeps the default.
        if (priority == 1) notificationBuilder.setPriority(NotificationCompat.PRIORITY_HIGH);
        else if (priority == -1) notificationBuilder.setPriority(NotificationCompat.PRIORITY_LOW);

        notificationBuilder.setDeleteIntent(pendingIntentClose);

        notificationBuilder.setContentIntent(pendingIntent);
        // A later message with the same lid replaces this notification.
        notificationManager.notify(notificationId, notificationBuilder.build());
    }

    /**
     * Returns 32 lowercase hex digits, or an empty string if MD5 is unavailable. Each byte is
     * masked to 0..255 and padded, so 0x0A becomes "0a". getBytes uses the platform default
     * charset.
     */
    public static String md5(String s) {
        String ret = "";
        try {
            // Create MD5 Hash
            MessageDigest digest = MessageDigest.getInstance("MD5");
            digest.update(s.getBytes());
            byte[] messageDigest = digest.digest();

            // Create Hex String
            StringBuilder hexString = new StringBuilder();
            for (byte aMessageDigest : messageDigest) {
                String h = Integer.toHexString(0xFF & aMessageDigest);
                while (h.length() < 2)
                    h = "0" + h;
                hexString.append(h);
            }
            ret = hexString.toString();

        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }

        return ret;
    }

    public int dpToPx(int dp) {
        DisplayMetrics displayMetrics = getApplicationContext().getResources().getDisplayMetrics();
        // Scales by xdpi over 160: with xdpi 320, 512 dp gives 1024 px.
        return Math.round(dp * (displayMetrics.xdpi / DisplayMetrics.DENSITY_DEFAULT));
    }

    /**
     * Draws the source centred on the target, then scales about the centre so it fills the target
     * exactly. The aspect ratio follows the requested size, and the filter flag smooths the
     * result.
     */
    public Bitmap scaleBitmap(Bitmap src, int dstWidth, int dstHeight) {
        Bitmap resultBitmap = Bitmap.createBitmap(dstWidth, dstHeight, Bitmap.Config.ARGB_8888);

        float scaleX = (float)dstWidth / (float)src.getWidth();
        float scaleY = (float)dstHeight / (float)src.getHeight();

        float centerX = (float)dstWidth / 2F;
        float centerY = (float)dstHeight / 2F;

        Matrix scaleMatrix = new Matrix();
        scaleMatrix.setScale(scaleX, scaleY, centerX, centerY);

        Canvas canvas = new Canvas(resultBitmap);
        canvas.setMatrix(scaleMatrix);
        canvas.drawBitmap(src,  centerX - src.getWidth() / 2 , centerY - src.getHeight() / 2, new Paint(Paint.FILTER_BITMAP_FLAG));

        return resultBitmap;
    }

    // Loads an image from the cache directory, downloading it there first if it is missing
    Bitmap loadImage(String strURL)
    {
        BitmapFactory.Options options=new BitmapFactory.Options();
        Bitmap bitmap = null;
        InputStream in;

        // RGB_565 uses two bytes per pixel and has no alpha.
        options.inPreferredConfig = Bitmap.Config.RGB_565;

        // Naming the file after the URL's MD5 lets the same URL reuse its cached copy.
        File myFile = new File(cacheDir, md5(strURL));
        if(myFile.exists()) {
            try {
                FileInputStream fIn = new FileInputStream(myFile);

                bitmap = BitmapFactory.decodeStream(fIn, null, options);
                fIn.close();
            } catch (IOException e) {
                // An unreadable cached file falls back to the launcher icon.
                bitmap = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher, options);
            }
        } else {
            try {
                URL url = new URL(strURL);
                HttpURLConnection connection = (HttpURLConnection) url
                        .openConnection();
                connection.setDoInput(true);
                connection.connect();

                // Bodies of 512 KiB or more are neither cached nor decoded and give the launcher
                // icon. getContentLength returns -1 when the size is unknown, which passes this
                // check.
                if (connection.getContentLength() < 512 * 1024) {
                    in = connection.getInputStream();

                    myFile = new File(cacheDir, md5(strURL));

                    FileOutputStream fOut = new FileOutputStream(myFile);

                    int size;
                    byte[] buffer = new byte[1024];

                    while ((size = in.read(buffer)) != -1) {
                        fOut.write(buffer, 0, size);
                    }

                    fOut.close();
                    in.close();

                    // Decoding from the written file means the cached copy is exactly what gets
                    // shown.
                    FileInputStream fIn = new FileInputStream(myFile);

                    bitmap = BitmapFactory.decodeStream(fIn, null, options);
                    fIn.close();
                } else {
                    bitmap = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher, options);
                }
                connection.disconnect();
            } catch (IOException e) {
                // a download cut short leaves no partial file under the cache name
                myFile.delete();
                bitmap = null;
            }
        }

        // Null on a failed download or when the data cannot be decoded.
        return bitmap;
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {

        // Set before any loadImage call so downloads land in the app cache.
        cacheDir = getCacheDir();
        Map<String, String> data = message.getData();
        Log.d("MyFcmListenerService", "New message " + data.toString());

        // Messages without data produce no notification.
        if (!data.isEmpty()){

            String classIdString = ""+data.get("i");
            // A missing key becomes the string "null"; loading it fails inside loadImage's catch
            // and leaves the bitmap null.
            String imageurl = ""+data.get("icon");

            Bitmap bitmap = null;
            if (imageurl.length() > 0 ) {
                bitmap = loadImage (imageurl);
            }

            String bigImageURL = ""+data.get("bigimage");
            Bitmap bitmapBigImage = null;

            // Requiring more than 5 characters skips both an empty value and the "null" from a
            // missing key.
            if (bigImageURL.length() > 5) {
                bitmapBigImage = loadImage (bigImageURL);
                Log.e("NotifyHub Not", "BIG IMAGE STYLE!" + bigImageURL);
            }

            showNotification(""+data.get("m"), classIdString, ""+data.get("url"),""+data.get("title"),""+data.get("lid"), bitmap, bitmapBigImage, data);
        }
    }
}
