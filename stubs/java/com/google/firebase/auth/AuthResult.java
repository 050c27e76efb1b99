package com.google.firebase.auth;

/**
 * Stand-in for Firebase sign-in's result, a service that is not rebuilt here.
 */
public interface AuthResult {
}
