/*
 * Callback for an authentication error text and for a request to register.
 */
package com.welrarel.callback;

public interface AuthListener {
    void onAuthError(final String error);

    void onRegisterRequested();
}
