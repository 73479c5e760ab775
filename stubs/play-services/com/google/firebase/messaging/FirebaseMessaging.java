// Stand-in for Firebase's FirebaseMessaging (firebase-messaging).
package com.google.firebase.messaging;

import com.google.firebase.iid.FirebaseInstanceId;

public class FirebaseMessaging {
    private static final FirebaseMessaging instance = new FirebaseMessaging();

    public static FirebaseMessaging getInstance() {
        return instance;
    }

    /** Auto-init makes the instance id and push token now rather than on first use. */
    public void setAutoInitEnabled(boolean enable) {
        // Disabling is ignored, unlike Firebase.
        if (enable) FirebaseInstanceId.getInstance();
    }
}
