// Stands in for Firebase Auth's FirebaseUser.
package com.google.firebase.auth;

public class FirebaseUser {
}
