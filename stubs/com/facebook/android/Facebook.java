// Stand-in for the old Facebook SDK's session, a sign-in service that can't be had: it keeps the
// token, and its sign-in is an activity started for a result, answered with access_token and
// expires_in (seconds) extras. Only the tokens that its sign-in handed out are taken for uploads.
package com.facebook.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class Facebook {
    public static final int AUTHORIZE_REQUEST_CODE = 32665;
    static final Set<String> issued = ConcurrentHashMap.newKeySet();
    private final String appId;
    private String accessToken;
    private long accessExpires;
    private DialogListener listener;

    public Facebook(String appId) {
        this.appId = appId;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public void setAccessToken(String token) {
        accessToken = token;
    }

    public long getAccessExpires() {
        return accessExpires;
    }

    public void setAccessExpires(long time) {
        accessExpires = time;
    }

    public boolean isSessionValid() {
        return accessToken != null && (accessExpires == 0 || System.currentTimeMillis() < accessExpires);
    }

    public void authorize(Activity activity, String[] permissions, DialogListener listener) {
        this.listener = listener;
        Intent intent = new Intent("com.facebook.android.AUTHORIZE")
                .putExtra("client_id", appId).putExtra("scope", permissions);
        activity.startActivityForResult(intent, AUTHORIZE_REQUEST_CODE);
    }

    public void authorizeCallback(int requestCode, int resultCode, Intent data) {
        if (requestCode != AUTHORIZE_REQUEST_CODE || listener == null) return;
        if (resultCode == Activity.RESULT_OK && data != null && data.getStringExtra("access_token") != null) {
            accessToken = data.getStringExtra("access_token");
            issued.add(accessToken);
            long expiresIn = data.getLongExtra("expires_in", 0);
            accessExpires = expiresIn == 0 ? 0 : System.currentTimeMillis() + expiresIn * 1000;
            listener.onComplete(data.getExtras());
        } else {
            listener.onCancel();
        }
    }

    /**
     * Ignores both arguments and starts no token refresh. The SDK returns true whenever no refresh
     * is needed, but this stub gives false for a missing or expired token.
     */
    public boolean extendAccessTokenIfNeeded(Context context, ServiceListener serviceListener) {
        return isSessionValid();
    }

    public interface DialogListener {
        void onComplete(Bundle values);

        void onFacebookError(FacebookError e);

        void onError(DialogError e);

        void onCancel();
    }

    public interface ServiceListener {
    }
}
