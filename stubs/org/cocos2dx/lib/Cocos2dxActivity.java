// Stand-in for the Java half of the cocos2d-x engine, whose native half is not rebuilt here:
// it only keeps what the game's activity hands the engine.
package org.cocos2dx.lib;

import android.app.Activity;

public class Cocos2dxActivity extends Activity {
    public static int screenWidth;
    public static int screenHeight;
    private static String packageName;

    public void setPackageName(String name) {
        packageName = name;
    }
}
