// Stand-in for Firebase Cloud Messaging's service, which can't run here: it needs Google's
// servers. Whoever delivers a push (a test, in place of the push service) calls
// onMessageReceived with a RemoteMessage; a new token arrives through onNewToken.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    public void onMessageReceived(RemoteMessage remoteMessage) {
    }

    public void onNewToken(String token) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
