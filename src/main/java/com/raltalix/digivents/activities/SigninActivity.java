package com.raltalix.digivents.activities;

/**
 * Sign-in, where QR, social or new-user login is enabled; the user and password login of
 * LoginActivity, forwarding to clazz in the same way.
 */
public class SigninActivity extends LoginActivity {
}
