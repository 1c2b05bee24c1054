/*
 * Stand-in for Firebase's FirebaseApp (the Firebase service is not reached from here): the one
 * default app that the other Firebase stand-ins belong to.
 */
package com.google.firebase;

import android.content.Context;

public class FirebaseApp {
    private static FirebaseApp instance;

    public static FirebaseApp initializeApp(Context context) {
        if (instance == null) {
            instance = new FirebaseApp();
        }
        return instance;
    }
}
