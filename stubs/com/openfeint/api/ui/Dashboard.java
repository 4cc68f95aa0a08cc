// Stand-in for the OpenFeint dashboard: logs which page opens.
package com.openfeint.api.ui;

import android.util.Log;

public class Dashboard {
    public static void open() {
        Log.i("OpenFeint", "dashboard opens: main");
    }

    public static void openLeaderboards() {
        Log.i("OpenFeint", "dashboard opens: leaderboards");
    }

    public static void openAchievements() {
        Log.i("OpenFeint", "dashboard opens: achievements");
    }
}
