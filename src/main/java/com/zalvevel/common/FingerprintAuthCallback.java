/*
 * Runs one fingerprint scan through FingerprintManager and reports the outcome to a
 * FingerprintResultListener. authenticate starts the scan with a fresh CancellationSignal, which
 * cancel() can use to stop it. Each system callback passes through notifyResult. Success calls
 * onSuccess, while errors, failed matches and help messages all call onError with a prefixed
 * message.
 */
package com.zalvevel.common;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.os.CancellationSignal;

import androidx.core.content.ContextCompat;

public class FingerprintAuthCallback extends FingerprintManager.AuthenticationCallback {

    public interface FingerprintResultListener {
        void onSuccess();

        void onError(String errorMessage);
    }

    private Context context;
    private FingerprintResultListener resultListener;
    private CancellationSignal cancellationSignal;

    public FingerprintAuthCallback(Context context, FingerprintResultListener resultListener) {
        super();
        this.context = context;
        this.resultListener = resultListener;
    }

    public void authenticate(FingerprintManager manager, FingerprintManager.CryptoObject cryptoObject) {
        // A new signal for each call. It is kept so that cancel() can stop this scan.
        cancellationSignal = new CancellationSignal();

        if (ContextCompat.checkSelfPermission(context,
                Manifest.permission.USE_FINGERPRINT) != PackageManager.PERMISSION_GRANTED) {
            // Without the USE_FINGERPRINT permission, no scan starts and the listener is never
            // called.
            return;
        }

        manager.authenticate(cryptoObject, cancellationSignal, 0 /* flags */, this, null);
    }

    public void cancel() {
        if (cancellationSignal != null) {
            cancellationSignal.cancel();
            // Cleared so that a second cancel() does nothing.
            cancellationSignal = null;
        }
    }

    public void notifyResult(String message, Boolean success) {
        if (success) {
            resultListener.onSuccess();
        } else {
            resultListener.onError(message);
        }
    }

    @Override
    public void onAuthenticationError(int errMsgId, CharSequence errString) {
        notifyResult("Fingerprint Authentication error\n" + errString, false);
    }

    @Override
    public void onAuthenticationFailed() {
        // Called for each unrecognised finger while the scan goes on, so onError can arrive
        // several times before a success.
        notifyResult("Fingerprint Authentication failed.", false);
    }

    @Override
    public void onAuthenticationHelp(int helpMsgId, CharSequence helpString) {
        // Help hints also reach the listener as errors.
        notifyResult("Fingerprint Authentication help\n" + helpString, false);
    }

    @Override
    public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
        notifyResult("Fingerprint Authentication succeeded.", true);
    }
}
