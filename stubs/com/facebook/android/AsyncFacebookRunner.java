// Stand-in for the old Facebook SDK's request runner: instead of uploading, it checks the session
// token (refused unless sign-in handed it out), decodes the picture and logs it (tag "Facebook"),
// answering on the main thread.
package com.facebook.android;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;

public class AsyncFacebookRunner {
    private static long photoId;
    private final Facebook facebook;

    public AsyncFacebookRunner(Facebook facebook) {
        this.facebook = facebook;
    }

    /**
     * graphPath is ignored here.
     */
    public void request(String graphPath, Bundle params, String httpMethod, RequestListener listener, Object state) {
        // The listener runs on the main thread here, while the SDK's runner calls it from its own
        // background thread.
        new Handler(Looper.getMainLooper()).post(() -> {
            String token = params.getString("access_token");
            if (!facebook.isSessionValid() || token == null || !token.equals(facebook.getAccessToken())
                    || !Facebook.issued.contains(token)) {
                listener.onFacebookError(new FacebookError("invalid access token"), state);
                return;
            }
            byte[] data = params.getByteArray("picture");
            Bitmap picture = BitmapFactory.decodeByteArray(data, 0, data.length);
            Log.i("Facebook", httpMethod + " " + params.getString("method") + ": \"" + params.getString("caption")
                    + "\", " + picture.getWidth() + "x" + picture.getHeight());
            listener.onComplete("{\"id\":\"" + ++photoId + "\"}", state);
        });
    }

    public interface RequestListener {
        void onComplete(String response, Object state);

        void onIOException(IOException e, Object state);

        void onFileNotFoundException(FileNotFoundException e, Object state);

        void onMalformedURLException(MalformedURLException e, Object state);

        void onFacebookError(FacebookError e, Object state);
    }
}
