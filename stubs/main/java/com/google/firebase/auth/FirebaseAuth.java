// Stands in for Firebase Auth: anonymous sign-in, done on this device.
package com.google.firebase.auth;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class FirebaseAuth {
    private static final FirebaseAuth instance = new FirebaseAuth();
    private volatile FirebaseUser currentUser;

    public static FirebaseAuth getInstance() {
        return instance;
    }

    public FirebaseUser getCurrentUser() {
        return currentUser;
    }

    public Task<AuthResult> signInAnonymously() {
        // Signed in when the answer arrives on the main thread, just before the task's listeners run.
        new Handler(Looper.getMainLooper()).post(() -> currentUser = new FirebaseUser());
        return Tasks.forResult(new AuthResult());
    }
}
