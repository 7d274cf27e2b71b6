/*
 * Keeps the server in step with the FCM registration token: each refresh is stored as regId and,
 * for a signed-in user, sent with the app token.
 */
package com.zenvinex.pushall.app;

import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

import java.util.HashMap;
import java.util.Map;

public class MyInstanceIDListenerService extends FirebaseInstanceIdService {

    /**
     * Sends the new registration id to the server if the user is signed in.
     */
    private void registerToken(String token) {
        String pushallToken = AppPrefs.getPref("pushalltoken");

        // An empty app token means no user is signed in, so nothing is sent; the new id still
        // stays stored.
        if (!pushallToken.isEmpty()) {
            Map<String, String> postData = new HashMap<String, String>();

            postData.put("regId", token);
            postData.put("token", pushallToken);

            AppUtil.postForm("https://notifyhub.example/push.php?shareRegId=1.1", postData);
        }
    }

    @Override
    public void onTokenRefresh() {

        String refreshedToken = FirebaseInstanceId.getInstance().getToken();

        AppPrefs.putPref("regId", refreshedToken);
        Log.d("MyFirebaseIIDService", "Refreshed token");

        registerToken(refreshedToken);
    }
}
