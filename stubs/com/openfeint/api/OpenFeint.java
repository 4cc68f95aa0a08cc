// Stand-in for the OpenFeint game network, which can't be had: set-up keeps the settings and
// delegate and signs nobody in.
package com.openfeint.api;

import android.content.Context;

public class OpenFeint {
    static OpenFeintSettings settings;
    static OpenFeintDelegate delegate;

    public static void initializeWithoutLoggingIn(Context context, OpenFeintSettings s, OpenFeintDelegate d) {
        settings = s;
        delegate = d;
    }
}
