/*
 * Receives a yes-or-no outcome; FingerprintAuthCallback calls onResult(true) after a successful
 * authentication.
 */
package app.dialog;

public interface ResultListener{
    void onResult(boolean result);
}
