/*
 * Connects the native cocos2d-x game to Android services for leaderboards, achievements, a
 * browser, and sharing a screenshot to Facebook or Twitter. Each private static helper packs a
 * request code and its argument into a Message for OFHandler, and the switch in onCreate runs the
 * matching action on the main thread. The Facebook path restores or obtains a session, then posts
 * the image through an asynchronous runner. The Twitter path either reuses a saved access token or
 * runs a browser login whose redirect returns through onNewIntent, then UploadImageTask posts the
 * image. Both paths share uploadPhotoDialog, and every helper needs onCreate to have set OFHandler
 * first.
 */
package com.pelvotix.ChickenEggsX;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.widget.Toast;

import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.AsyncFacebookRunner.RequestListener;
import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.Facebook.DialogListener;
import com.facebook.android.FacebookError;
import com.google.ads.AdView;
import com.openfeint.api.OpenFeint;
import com.openfeint.api.OpenFeintDelegate;
import com.openfeint.api.OpenFeintSettings;
import com.openfeint.api.resource.Achievement;
import com.openfeint.api.resource.Leaderboard;
import com.openfeint.api.resource.Score;
import com.openfeint.api.ui.Dashboard;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.MalformedURLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxGLSurfaceView;

import twitter4j.StatusUpdate;
import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;

public class ChickenEggsX extends Cocos2dxActivity{
	
	static {
		System.loadLibrary("cocosdenshion");
		System.loadLibrary("game");
	}
	
    //for adMob
    private AdView adView;
    
    // Open Feint
    private static Handler OFHandler;
    static final String gameName = "ChickenEggs";
    static final String gameKey = "YOUR_OPENFEINT_GAME_KEY";
    static final String gameSecret = "YOUR_OPENFEINT_GAME_SECRET";
    static final String gameID = "YOUR_OPENFEINT_GAME_ID";
    static final String leaderboardScoresID = "956786";
    static final String leaderboardEggsID = "956796";
    public static List<Leaderboard> leaderboards = null;
    public static List<Achievement> achievements = null;
    // Open Feint handler Id
    protected static final int showLeaderBoardsHandler = 257;
    protected static final int showAchievementsHandler = 258;
    protected static final int showDashBoardsHandler = 259;
    protected static final int submitScoresHandler = 260;
    protected static final int submitEggsHandler = 261;
    protected static final int unlockAchievementsHandler = 262;
    protected static final int openURLHandler = 263;
    
    private AdView mAdView;
    /**
     * Its parent view is the game layout, which the Twitter flow puts back with setContentView
     * after the login page replaced it.
     */
    private Cocos2dxGLSurfaceView mGLView;
    
    // Export to Facebook
    protected static final int exportToFacebookHandler = 264;
    protected static final int exportToTwitterHandler = 265;
    
    private Facebook facebook = new Facebook("YOUR_FACEBOOK_APP_ID");
    private String FILENAME = "AndroidSSO_data";
    /**
     * Shared by the Facebook upload and UploadImageTask; each flow assigns a new dialog before it
     * dismisses it.
     */
    private ProgressDialog uploadPhotoDialog;
    private SharedPreferences mFacebookPrefs;
    /**
     * Kept in a field because the post can happen later, in the authorize callback, after
     * facebookSignIn has returned.
     */
    private String facebookImageFilePath = "";
    
    // Export to Twitter
    private SharedPreferences mTwitterPrefs;
    private String twitterImageFilePath = "";
    /**
     * Rebuilt on every twitterSignIn, and later read by the login threads and UploadImageTask.
     */
    private Twitter mTwitter;
    private static final String CONSUMER_KEY = "YOUR_TWITTER_CONSUMER_KEY";
    private static final String CONSUMER_SECRET = "YOUR_TWITTER_CONSUMER_SECRET";
    /**
     * The presence of PREF_ACCESS_TOKEN decides between the saved-token path and a fresh browser
     * login; saveAccessToken always writes both keys together.
     */
    private static final String PREF_ACCESS_TOKEN = "accessToken";
    private static final String PREF_ACCESS_TOKEN_SECRET = "accessTokenSecret";
    
    /**
     * The login page redirects here; dealWithTwitterResponse only acts on intents whose URI starts
     * with this prefix.
     */
    private static final String CALLBACK_URL = "app://ChickenEggs";
    /**
     * Carries the request token from loginNewUser to authoriseNewUser, which must exchange the
     * same token with the verifier.
     */
    private RequestToken mReqToken;	
    
    // Debug
    private static final String TAG = "com.pelvotix.ChickenEggsX.ChickenEggsX";
    
	/**
	 * Sending through OFHandler moves the work onto the thread that created the handler in
	 * onCreate, the main thread, where dashboards and dialogs can be shown.
	 */
	private static void showLeaderBoards() {
		Message msg = new Message();
		msg.what = showLeaderBoardsHandler;
		OFHandler.sendMessage(msg);
	}
	
	private static void showAchievements() {
		Message msg = new Message();
		msg.what = showAchievementsHandler;
		OFHandler.sendMessage(msg);
	}
	
	private static void showDashBoards() {
		Message msg = new Message();
		msg.what = showDashBoardsHandler;
		OFHandler.sendMessage(msg);
	}
	
	private static void submitScores(int scores) {
		Message msg = new Message();
		msg.what = submitScoresHandler;
		// arg1 holds an int; the handler widens it to long for the Score.
		msg.arg1 = scores;
		OFHandler.sendMessage(msg);
	}
	
	private static void submitEggs(int eggs) {
		Message msg = new Message();
		msg.what = submitEggsHandler;
		msg.arg1 = eggs;
		OFHandler.sendMessage(msg);
	}
	
	private static void unlockAchievements(String achievementid) {
		Message msg = new Message();
		msg.what = unlockAchievementsHandler;
		// The string travels in obj, and the handler casts it back to String.
		msg.obj = achievementid;
		OFHandler.sendMessage(msg);
	}

	private static void openURL(String url) {
		Message msg = new Message();
		msg.what = openURLHandler;
		msg.obj = url;
		OFHandler.sendMessage(msg);
	}
	
	private static void exportToFacebook(String filepath) {
		Message msg = new Message();
		msg.what = exportToFacebookHandler;
		msg.obj = filepath;
		OFHandler.sendMessage(msg);
	}
	
	private static void exportToTwitter(String filepath) {
		Message msg = new Message();
		msg.what = exportToTwitterHandler;
		msg.obj = filepath;
		OFHandler.sendMessage(msg);
	}
	
	// Facebook
	public void facebookSignIn(String filepath) {
		facebookImageFilePath = filepath;
		
		// getPreferences gives this activity's own private file; onComplete below writes the same
		// two keys that are read here.
		mFacebookPrefs = ChickenEggsX.this.getPreferences(Context.MODE_PRIVATE); 
		String access_token = mFacebookPrefs.getString("access_token", null); 
		// A value of 0 means no expiry was stored, so the Facebook object's own expiry is left as
		// it is.
		long expires = mFacebookPrefs.getLong("access_expires", 0);
		if (access_token != null) {
			 facebook.setAccessToken(access_token); 
		} 
		// A stored session that is still valid posts the image at once; otherwise authorize runs
		// and onComplete posts it after the login.
		if (expires != 0) { 
			facebook.setAccessExpires(expires); 
		}  
		
		if(!facebook.isSessionValid()) {
			// The permissions asked for at login; the photo upload depends on the session granting
			// publishing rights.
			String [] permission = new String[]{"offline_access","publish_stream","user_photos","publish_checkins","photo_upload"};
			// The login result comes back through onActivityResult, whose authorizeCallback call
			// drives this listener.
			facebook.authorize(this, permission, new DialogListener() {
				
				// On cancel or error nothing is stored and no image is posted; the user has to
				// share again.
				public void onCancel() {}

				public void onComplete(Bundle values) {
					SharedPreferences.Editor editor = mFacebookPrefs.edit(); 
					editor.putString("access_token", facebook.getAccessToken()); 
					editor.putLong("access_expires", facebook.getAccessExpires());
					editor.commit();
					            postImageToFacebook();
				}

				public void onError(DialogError e) {}

				public void onFacebookError(FacebookError e) {}
			
			});
		} else {
			postImageToFacebook();
		}
	}
	
	public void postImageToFacebook() {
		Bitmap bi = BitmapFactory.decodeFile(facebookImageFilePath);
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		// Decodes the saved file and encodes it again as PNG bytes; for lossless PNG the quality
		// value 100 has no effect.
		bi.compress(CompressFormat.PNG, 100, baos);
		byte[] data = baos.toByteArray();
	    Bundle params = new Bundle();
	    // The token from the current session is sent explicitly with the call's parameters.
	    params.putString("access_token", facebook.getAccessToken());
	    params.putString("method", "photos.upload");
	    params.putString("caption", "Check out my highscore!(ΦᴥΦ)");
	    params.putByteArray("picture", data);
	    
	    AsyncFacebookRunner mAsyncRunner = new AsyncFacebookRunner(facebook);

	    // With a null graph path, the "method" parameter selects the call. The response arrives on
	    // SampleUploadListener, whose onComplete or error callbacks dismiss the dialog shown below.
	    mAsyncRunner.request(null, params, "POST", new SampleUploadListener(), null);
	    // Shown right after the request is queued, indeterminate, and closed by
	    // SampleUploadListener when the request ends.
	    uploadPhotoDialog = ProgressDialog.show(ChickenEggsX.this, "", 
                "Uploading. Please wait...", true);
	    
	}
	
	/**
	 * Every failure callback goes through uploadFailed, so the dialog is closed and a toast shown
	 * whatever kind of error occurs.
	 */
	public class SampleUploadListener implements RequestListener {

		public void onComplete(String response, Object state) {
			  uploadPhotoDialog.dismiss();
		}

		public void onFacebookError(FacebookError e, Object state) {
			uploadFailed();
		}

		public void onFileNotFoundException(FileNotFoundException e,
				Object state) {
			uploadFailed();
		}

		public void onIOException(IOException e, Object state) {
			uploadFailed();
		}

		public void onMalformedURLException(MalformedURLException e,
				Object state) {
			uploadFailed();
		}

		// The runner may answer on its own thread, so both are handled on the UI thread.
		private void uploadFailed() {
			runOnUiThread(new Runnable() {
				public void run() {
					uploadPhotoDialog.dismiss();
					Toast.makeText(ChickenEggsX.this, "Facebook upload error, try again later", Toast.LENGTH_SHORT).show();
				}
			});
		}
		}
	
	// Twitter
	public void twitterSignIn(String filepath) {
		twitterImageFilePath = filepath;
		// A named preference file, separate from the Facebook one, keeps the Twitter token between
		// runs.
		mTwitterPrefs = ChickenEggsX.this.getSharedPreferences("twitterPrefs", MODE_PRIVATE);
		
        mTwitter = new TwitterFactory().getInstance();
        // The consumer key and secret must be set before any token request, as both login paths
        // use this instance.
        mTwitter.setOAuthConsumer(CONSUMER_KEY, CONSUMER_SECRET);
	       
        if (mTwitterPrefs.contains(PREF_ACCESS_TOKEN)) {
            loginAuthorisedUser();
        } else {
            loginNewUser();
        }

	}

	private void loginNewUser() 
	{
	    // Android refuses network calls on the main thread, so the request token is fetched on a
	    // thread of its own, and the login page and the error toast are shown on the UI thread.
	    new Thread() { public void run() {
	   	try {
	       	Log.i(TAG,"Request App Authentication");
	       	// Passing CALLBACK_URL makes the login page redirect there after the user answers, and
	       	// that redirect is what onNewIntent receives.
	       	mReqToken = mTwitter.getOAuthRequestToken(CALLBACK_URL);
	       	runOnUiThread(new Runnable() { public void run() {
	
	       	Log.i(TAG,"Starting Webview to login to twitter");
	       	
	       	WebView twitterSite = new WebView(ChickenEggsX.this);
	
	       	// Gives the WebView focus so the login form can take key input.
	       	twitterSite.requestFocus(View.FOCUS_DOWN);
	       	
	       	// The URL is built from mReqToken, which is read inside the UI runnable after the
	       	// background thread has set it.
	       	twitterSite.loadUrl(mReqToken.getAuthenticationURL());
	       	// Replaces the game layout with the login page; dealWithTwitterResponse or
	       	// authoriseNewUser puts the game layout back once the redirect comes back.
	       	setContentView(twitterSite);
	       	}});
	    }
	    catch(TwitterException ex) {
	    	runOnUiThread(new Runnable() { public void run() {
	    	Toast.makeText(ChickenEggsX.this, "Twitter Login error, try again later", Toast.LENGTH_SHORT).show();
	    	}});
	    }
	    }}.start();
	}
	
	private void loginAuthorisedUser() 
	{
	    // Both values come from saveAccessToken, which writes them together, so a stored token
	    // implies a stored secret.
	    String token = mTwitterPrefs.getString(PREF_ACCESS_TOKEN, null);
	    String secret = mTwitterPrefs.getString(PREF_ACCESS_TOKEN_SECRET, null);
	
	       // Create the twitter access token from the credentials we got previously
	       AccessToken at = new AccessToken(token, secret);
	       
	       mTwitter.setOAuthAccessToken(at);
	       
	       // No login page is needed here, so the upload starts at once with the saved
	       // credentials.
	       new UploadImageTask().execute();
	}
		
	/**
	 * Called when this running activity receives a new intent, such as the login redirect to
	 * CALLBACK_URL.
	 */
	@Override
	protected void onNewIntent(Intent intent) 
	{
	  super.onNewIntent(intent);
	  dealWithTwitterResponse(intent);
	}
	
	private void dealWithTwitterResponse(Intent intent) 
	{
	    Uri uri = intent.getData();
	
	    // Intents with no data, or with a URI from elsewhere, are ignored and leave the current
	    // view as it is.
	    if (uri != null && uri.toString().startsWith(CALLBACK_URL)) {
	        String oauthVerifier = uri.getQueryParameter("oauth_verifier");
	
	        if (oauthVerifier != null) {
	            authoriseNewUser(oauthVerifier);
	        } else {
	            // Access was denied, so there is no verifier to exchange: back to the game.
	            setContentView((View) mGLView.getParent());
	        }
	    }
	}
	
	private void authoriseNewUser(String oauthVerifier) 
	{
		// The token exchange is a network call too, so it also runs off the main thread.
		new Thread() { public void run() {
		try {
		    // Exchanges the request token plus the verifier from the redirect for a lasting access
		    // token.
		    AccessToken at = mTwitter.getOAuthAccessToken(mReqToken, oauthVerifier);
		    mTwitter.setOAuthAccessToken(at);
		    
		    // Saved so the next twitterSignIn takes the loginAuthorisedUser path and skips the
		    // browser.
		    saveAccessToken(at);
		    runOnUiThread(new Runnable() { public void run() {
		    new UploadImageTask().execute();
		    // Make sure to reset the content view back!
		    setContentView((View) mGLView.getParent());
		    }});
		} 
		catch (TwitterException e) {
		    runOnUiThread(new Runnable() { public void run() {
		    Toast.makeText(ChickenEggsX.this, "Twitter auth error x01, try again later", Toast.LENGTH_SHORT).show();
		    setContentView((View) mGLView.getParent());
		    }});
		}
		}}.start();
	}
	
	private void saveAccessToken(AccessToken at) 
	{
	    String token = at.getToken();
	    String secret = at.getTokenSecret();
	
	    Editor editor = mTwitterPrefs.edit();
	    editor.putString(PREF_ACCESS_TOKEN, token);
	    editor.putString(PREF_ACCESS_TOKEN_SECRET, secret);
	    // commit writes synchronously, so the keys are on disk before the upload starts.
	    editor.commit();
	}
	
	/**
	 * onPreExecute shows the dialog on the main thread, doInBackground posts the status off it,
	 * and onPostExecute closes the dialog on the main thread.
	 */
	private class UploadImageTask extends AsyncTask<Void, Void, Void> 
	{
	    @Override
	    protected Void doInBackground(Void... params) {
	        StatusUpdate status = new StatusUpdate("Check my highscores!(ΦᴥΦ)");
	        // The image is read from twitterImageFilePath, as set by the most recent
	        // twitterSignIn.
	        status.setMedia(new File(twitterImageFilePath));
	
	        try {
	            mTwitter.updateStatus(status);
	        } catch (TwitterException e) {
	            // A failed post is only logged; no toast tells the user.
	            e.printStackTrace();
	            uploadPhotoDialog.dismiss();
	        }
	        
	        return null;
	    }
	    
	    /**
	     * Shows the upload progress dialog.
	     */
	    @Override
	    protected void onPreExecute(){
	    	uploadPhotoDialog = ProgressDialog.show(ChickenEggsX.this, "", 
	                "Uploading. Please wait...", true);
	    }
	    
	    @Override
	    protected void onPostExecute(Void result) {
	    	uploadPhotoDialog.dismiss();
	    }
	}
	
	/**
	 * Takes a WeakReference, so holding it on the native side does not by itself keep the activity
	 * from being collected.
	 */
	private native void init(Object activityReference);
	
	@Override
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		
		String packageName = getApplication().getPackageName();
        super.setPackageName(packageName);
        
        final Map<String, Object> options = new HashMap<String, Object>();
        
        options.put("SettingCloudStorageCompressionStrategy", "CloudStorageCompressionStrategyDefault");
        // Tells OpenFeint to show its screens in landscape.
        options.put("RequestedOrientation", ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        
        OpenFeintSettings settings = new OpenFeintSettings(gameName, gameKey, gameSecret, gameID, options);
        // Initialises OpenFeint without a login prompt; the empty delegate ignores its events.
        OpenFeint.initializeWithoutLoggingIn(this, settings, new OpenFeintDelegate() {});
        
        // Hand the activity to the native side
        init(new WeakReference<ChickenEggsX>(this));
        
        // Created on the main thread inside onCreate, so handleMessage runs there; a new onCreate
        // replaces the static handler with one bound to the new activity.
        OFHandler = new Handler() {
        	public void handleMessage(Message msg) {
        		switch(msg.what){
        		case showLeaderBoardsHandler:
        			Dashboard.openLeaderboards();
        			break;
        			
        		case showAchievementsHandler:
        			Dashboard.openAchievements();
        			break;
        			
        		case showDashBoardsHandler:
        			Dashboard.open();
        			break;
        			
        		case submitScoresHandler:
        			// arg1 came from the int passed to submitScores; a value of 1200, for example,
        			// becomes a Score of 1200L.
        			long scores = msg.arg1;
        			Score scoresScore = new Score(scores);
        			// The same leaderboard is targeted each time by its fixed ID; submitEggs uses
        			// the second ID in the same way.
        			Leaderboard scoresLeaderboard = new Leaderboard(leaderboardScoresID);
        			// high score submission
        			scoresScore.submitTo(scoresLeaderboard, new Score.SubmitToCB() {
        			    public void onSuccess(boolean newHighScore) {
        			        // high score was accepted
        			    	setResult(Activity.RESULT_OK);
        			    }
        			    public void onFailure(String exceptionMessage) {
        			        // high score was rejected
        			    	setResult(Activity.RESULT_CANCELED);
        			    }
        			});
        			break;
        			
        		case submitEggsHandler:
        			long eggs = msg.arg1;
        			Score eggsScore = new Score(eggs);
 					Leaderboard eggsLeaderboard = new Leaderboard(leaderboardEggsID);
        			// high score submission
        			eggsScore.submitTo(eggsLeaderboard, new Score.SubmitToCB() {
        			    public void onSuccess(boolean newHighScore) {
        			        // high score was accepted
        			    	setResult(Activity.RESULT_OK);
        			    }
        			    public void onFailure(String exceptionMessage) {
        			        // high score was rejected
        			    	setResult(Activity.RESULT_CANCELED);
        			    }
        			});
        			break;
        			
        		case unlockAchievementsHandler:
        			// The ID is the string passed to unlockAchievements.
        			String achievementID = (String)msg.obj;
        			Achievement unlockachievement = new Achievement(achievementID);
        			unlockachievement.unlock(new Achievement.UnlockCB() {
        			    public void onSuccess(boolean newUnlock) {
        			        // unlocking the achievement was successful
        			    	// newUnlock will indicate whether we unlocked it just now or if it was already unlocked
        			    	
        			    	setResult(Activity.RESULT_OK);
        			    }
        			    public void onFailure(String exceptionMessage) {
        			        // unlocking the achievement was unsuccessful
        			    	
        			    	setResult(Activity.RESULT_CANCELED);
        			    }
        			});
        			break;
        			
        		case openURLHandler:
        			// ACTION_VIEW with the parsed URI lets the system choose an app, usually a
        			// browser, to open the link.
        			Intent intent = new Intent(Intent.ACTION_VIEW);
		            intent.setData(Uri.parse((String) msg.obj));
		            startActivity(intent);
        			
        			break;
        		// Facebook
        		case exportToFacebookHandler:
                    // Both share requests carry the image path in obj.
                    facebookSignIn((String)msg.obj);
	                break;
	            case exportToTwitterHandler:
	            	twitterSignIn((String)msg.obj);
	            	break;
        		}
        		// Codes with no case fall through the switch and reach only the base handler.
        		super.handleMessage(msg);
        	}
        };
        
        // Must come before the findViewById calls, which search this layout.
        setContentView(R.layout.game_demo);

        mGLView = (Cocos2dxGLSurfaceView) findViewById(R.id.game_gl_surfaceview);
        
        // Report the GL view's size to the engine once it has been laid out.
        mGLView.post(new Runnable() {
        	public void run() {
        		// These static sizes are read by the Cocos2dxActivity base class, so the engine
        		// uses the measured size of the GL view.
        		Cocos2dxActivity.screenHeight = mGLView.getHeight();
    			Cocos2dxActivity.screenWidth = mGLView.getWidth();
        	}
        });
        
        mAdView = (AdView) findViewById(R.id.adView);
        mAdView.setVisibility(View.VISIBLE);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The GL surface pauses and resumes with the activity so rendering stops while it is
		// hidden.
		mGLView.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		mGLView.onResume();
		// Refreshes a stored Facebook token when needed on every resume; the null listener ignores
		// the result.
		facebook.extendAccessTokenIfNeeded(this, null);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		  super.onActivityResult(requestCode, resultCode, data);
			// Completes a login started by facebook.authorize, which then calls the DialogListener
			// set up in facebookSignIn.
			facebook.authorizeCallback(requestCode, resultCode, data);
	}
}
