/*
 * Drives the game's activity under Robolectric and checks its dashboards, score and achievement
 * submissions, store link, and Facebook and Twitter picture exports. Each test gets a freshly
 * set-up activity and calls the game's bridge methods by reflection. It then drains the main
 * looper and reads the outcome from shadows: the activity's result code, started intents, log
 * lines written by the game-network and Facebook stubs, toasts, dialogs and saved preferences. The
 * Twitter tests also start a loopback TwitterServer on port 18475, which the @After method stops.
 * They wait on it by polling, because its replies come back on other threads.
 */
package com.pelvotix.ChickenEggsX;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import twitterserver.TwitterServer;

@RunWith(RobolectricTestRunner.class)
public class ChickenEggsXTest {
    private ActivityController<ChickenEggsX> controller;
    private ChickenEggsX activity;
    /**
     * Set only by the Twitter tests and left null by the rest, so stopTwitter skips it there.
     */
    private TwitterServer twitter;

    @Before
    public void start() {
        // setup() takes the activity through create, start, postCreate, resume and visible, so the
        // layout is attached before any test runs.
        controller = Robolectric.buildActivity(ChickenEggsX.class).setup();
        activity = controller.get();
        // Runs whatever the activity posted during start-up, such as layout work, before the
        // assertions read view sizes.
        shadowOf(getMainLooper()).idle();
    }

    @After
    public void stopTwitter() {
        // Frees the port, so the next Twitter test can create a server on 18475 again.
        if (twitter != null) twitter.stop();
    }

    /** Calls a private static bridge method, as the native game does, and lets its handler run. */
    private static void bridge(String name, Object... args) throws Exception {
        // Matches by name only, so every overload with that name is invoked with the same
        // arguments. A name that matches nothing invokes nothing and throws nothing.
        for (Method m : ChickenEggsX.class.getDeclaredMethods()) {
            if (m.getName().equals(name)) {
                m.setAccessible(true);
                // The receiver is null because the methods are static. Boxed arguments such as the
                // Integer 120 are unwrapped by reflection to fit primitive parameters.
                m.invoke(null, args);
            }
        }
        shadowOf(getMainLooper()).idle();
    }

    private static List<String> logs(String tag) {
        // Returns the message texts in order. ShadowLog keeps them for the whole test, so one
        // assertion sees the lines from every earlier bridge call.
        return ShadowLog.getLogsForTag(tag).stream().map(l -> l.msg).collect(Collectors.toList());
    }

    private String screenshot() throws Exception {
        File file = new File(activity.getCacheDir(), "shot.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // A blank 40x30 PNG. The Facebook stub decodes it and logs its size, which is why the
            // expected upload line ends in 40x30.
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file.getPath();
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        // Polls at most 1000 times at 10 ms, about 10 s in all. Each round idles the main looper,
        // so main-thread work triggered by network replies can run; the final assertion fails the
        // test on a timeout.
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    private View content() {
        // Returns the first child of the window's content frame: the game's root view, or a
        // WebView while the Twitter sign-in page is shown.
        return ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    @Test
    public void startLaysOutTheGameHandsItsSizeToTheEngineAndShowsTheAd() {
        View gl = activity.findViewById(R.id.game_gl_surfaceview);
        assertTrue(gl instanceof Cocos2dxGLSurfaceView);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.adView).getVisibility());
        assertTrue(gl.getWidth() > 0 && gl.getHeight() > 0);
        // These are compared with the laid-out GL view, so the engine's size fields must hold the
        // view's measured size.
        assertEquals(gl.getWidth(), Cocos2dxActivity.screenWidth);
        assertEquals(gl.getHeight(), Cocos2dxActivity.screenHeight);
        // Only checks that a pause and resume cycle does not throw.
        controller.pause().resume();
    }

    @Test
    public void dashboardCallsOpenTheirPages() throws Exception {
        bridge("showLeaderBoards");
        bridge("showAchievements");
        bridge("showDashBoards");
        assertEquals(List.of("dashboard opens: leaderboards", "dashboard opens: achievements", "dashboard opens: main"),
                logs("OpenFeint"));
    }

    @Test
    public void scoresAndEggsReachTheirLeaderboards() throws Exception {
        bridge("submitScores", 120);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        bridge("submitEggs", 7);
        bridge("submitScores", 100);
        // The 7 eggs go to a different leaderboard id, so they are a new high there. 100 after 120
        // on the score board is not a new high.
        assertEquals(List.of("score 120 to leaderboard 956786: new high", "score 7 to leaderboard 956796: new high",
                "score 100 to leaderboard 956786: not a new high"), logs("OpenFeint"));
    }

    @Test
    public void achievementUnlocksAndAnEmptyIdFails() throws Exception {
        bridge("unlockAchievements", "golden_egg");
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(List.of("achievement golden_egg unlocked"), logs("OpenFeint"));
        bridge("unlockAchievements", "");
        // An empty id makes the Achievement stub call onFailure, and the activity is expected to
        // turn that into RESULT_CANCELED.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
    }

    @Test
    public void openURLStartsAViewIntent() throws Exception {
        bridge("openURL", "market://details?id=com.pelvotix.ChickenEggsX");
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("market://details?id=com.pelvotix.ChickenEggsX", intent.getDataString());
    }

    @Test
    public void facebookExportSignsInUploadsAndKeepsTheToken() throws Exception {
        String shot = screenshot();
        bridge("exportToFacebook", shot);
        // No token is saved yet, so the first export must start the stub's sign-in for a result.
        IntentForResult signIn = shadowOf(activity).getNextStartedActivityForResult();
        // A lifetime of 3600 s makes the stub set the expiry to now plus 3,600,000 ms. The later
        // check expects the activity to have saved that value.
        shadowOf(activity).receiveResult(signIn.intent, Activity.RESULT_OK,
                new Intent().putExtra("access_token", "fb-token").putExtra("expires_in", 3600L));
        shadowOf(getMainLooper()).idle();
        String upload = "POST photos.upload: \"Check out my highscore!(ΦᴥΦ)\", 40x30";
        assertEquals(List.of(upload), logs("Facebook"));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        SharedPreferences prefs = activity.getPreferences(Context.MODE_PRIVATE);
        assertEquals("fb-token", prefs.getString("access_token", null));
        assertTrue(prefs.getLong("access_expires", 0) > System.currentTimeMillis());

        // The saved session is still valid, so the test expects no sign-in and a second identical
        // upload line.
        bridge("exportToFacebook", shot);
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        assertEquals(List.of(upload, upload), logs("Facebook"));

        // Replaces the token with one the stub never issued while leaving the expiry in the
        // future. The activity skips sign-in, the stub answers with its invalid-token error, and
        // the test expects a toast.
        prefs.edit().putString("access_token", "revoked").commit();
        bridge("exportToFacebook", shot);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("Facebook upload error, try again later", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void cancelledFacebookSignInAfterTheTokenExpiredUploadsNothing() throws Exception {
        // An expiry of 1 ms after the epoch is long past, so the session is invalid. The value is
        // 1 rather than 0 because the Facebook stub treats 0 as never expiring.
        activity.getPreferences(Context.MODE_PRIVATE).edit().putString("access_token", "old").putLong("access_expires", 1).commit();
        bridge("exportToFacebook", screenshot());
        IntentForResult signIn = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(signIn.intent, Activity.RESULT_CANCELED, null);
        shadowOf(getMainLooper()).idle();
        assertTrue(logs("Facebook").isEmpty());
        // Null means no progress dialog was ever created, not just one that was dismissed.
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void twitterExportSignsInOnTheWebThenUploadsWithTheKeptToken() throws Exception {
        twitter = new TwitterServer(18475);
        String shot = screenshot();
        View gl = activity.findViewById(R.id.game_gl_surfaceview);
        bridge("exportToTwitter", shot);
        await(() -> content() instanceof WebView);
        // Requests the authenticate page directly without following redirects, so the server's 302
        // Location can be read. That header is the app callback carrying the request token and the
        // verifier.
        HttpURLConnection page = (HttpURLConnection) new URL(shadowOf((WebView) content()).getLastLoadedUrl()).openConnection();
        page.setInstanceFollowRedirects(false);
        // Delivers the callback as a new VIEW intent, the way a browser would hand it back to the
        // app.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(page.getHeaderField("Location"))));
        // The access-token exchange and the upload run off the main thread, so the test waits for
        // one stored status and a closed progress dialog.
        await(() -> twitter.statuses.size() == 1 && !ShadowDialog.getLatestDialog().isShowing());
        // The very same GL view object must be back in place, not a recreated one.
        assertSame(gl, activity.findViewById(R.id.game_gl_surfaceview));
        assertNotNull(activity.getSharedPreferences("twitterPrefs", Context.MODE_PRIVATE).getString("accessToken", null));
        assertEquals(List.of("Check my highscores!(ΦᴥΦ)"), twitter.statuses);
        // The server splits the multipart body as ISO-8859-1 and turns it back into bytes the same
        // way, so the media bytes match the file exactly.
        assertArrayEquals(Files.readAllBytes(new File(shot).toPath()), twitter.media.get(0));

        bridge("exportToTwitter", shot);
        // With the access token saved in twitterPrefs, the second export must skip the WebView and
        // upload directly.
        assertFalse(content() instanceof WebView);
        await(() -> twitter.statuses.size() == 2 && !ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void deniedOrWrongTwitterSignInReturnsToTheGameAndUploadsNothing() throws Exception {
        twitter = new TwitterServer(18475);
        View game = content();
        // The first redirect reports a refusal. The second carries a verifier the server never
        // issued, so the access-token exchange gets a 401.
        for (String redirect : List.of("app://ChickenEggs?denied=req", "app://ChickenEggs?oauth_verifier=wrong")) {
            bridge("exportToTwitter", screenshot());
            await(() -> content() instanceof WebView);
            controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(redirect)));
            // Waits until the game's own root view is back in the content frame after either
            // failure.
            await(() -> content() == game);
        }
        // Only the latest toast is read, the one from the second round.
        assertEquals("Twitter auth error x01, try again later", ShadowToast.getTextOfLatestToast());
        assertNull(ShadowDialog.getLatestDialog());
        assertTrue(twitter.statuses.isEmpty());
    }
}
