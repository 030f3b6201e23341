/*
 * Hosts the app's full-screen WebView and connects it to native services. Four start-up steps run
 * independently: the model update on a worker thread, the local HTTP server on a background task,
 * the Firebase token request, and Branch deep-link init or its 20-second timeout; each sets one
 * bit through setInitCheckAndInit, and once all four are set initMyET loads the remote start page
 * with the server port, tokens and deep-link arguments appended. The page then calls the interface
 * methods, most taking URL-encoded JSON and posting web view work to the UI thread, and results
 * return as javascript: URLs or evaluateJavascript calls.
 */
package com.briterex.myet8;

import android.Manifest;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.AnimationDrawable;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.VideoView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.FirebaseMessaging;
import com.briterex.asas3.ModelManager;
import com.briterex.asas3.ModelManagerCallback;
import com.briterex.myet2.wxapi.WXEntryActivity;
import com.briterex.myet8.billing_v4.MyETBillingClientLifecycle;
import com.briterex.myet8.http.MyETHttpServer;
import com.valbelia.audio.MyETRecorderCache;

import io.branch.referral.Branch;
import io.branch.referral.BranchError;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FullscreenActivity extends AppCompatActivity
implements   MyETJavascriptInterface, MyETActivityInterface,
             ModelManagerCallback, MyETBillingClientInterface
{
    /**
     * Name of the private SharedPreferences file; gotoWeChatLogin stores the login return URL here
     * under MYET_SHARED_PREF_RETURN_URL, and submitWXUserInfo reads it back together with the wx_*
     * entries from the same file.
     */
    public static final String MYET_SHARED_PREF_NAME = "MyETPrefs";
    public static final String MYET_SHARED_PREF_RETURN_URL = "ReturnUrl";

    /**
     * Deep-link arguments from Branch link properties or initMyETWithBranchIO; they stay null when
     * no link supplied them and, when set, loadWebPage appends them to the start page URL without
     * encoding.
     */
    private String mstrLaunchMyETArg = null;
    private String mstrRedirectUrl = null;

    // Webview app variables
    public WebView web_view;            // web view
    /**
     * Guards initWebView so the cookie, client, JavaScript interface and settings setup happens
     * once per activity instance; later calls only rerun the delayed network check.
     */
    private boolean mWebViewInited = false;

    // Server setting
    private MyETHttpServer   _httpServer;
    private MyETHttpServer   _httpSecureServer;

    protected MyETApplication mMyETApp;

    // Initialize thread variables
    private static final int INIT_COMPLETE_MODELUPDATE   = 2;
    /**
     * Each start-up step has its own bit, so one call to setInitCheckAndInit can mark several at
     * once; for example 2|8 = 10 marks both the model update and the HTTP server.
     */
    private static final int INIT_COMPLETE_BRANCHIO      = 4;
    private static final int INIT_COMPLETE_HTTPSERVER    = 8;
    private static final int INIT_COMPLETE_FIREBASEMESSAGE    = 16;
    /**
     * One flag per start-up step, set by setInitCheckAndInit and read by initMyET; mInitMyET
     * records that the start page was loaded so it loads once. terminateMyET clears only the HTTP
     * server flag and reconnect clears only mInitMyET; the other flags stay set for the life of
     * the activity.
     */
    private boolean         mInitCheckModelUpdated  = false;
    private boolean         mInitCheckBranchIO      = false;
    private boolean         mInitCheckHttpServer    = false;
    private boolean         mInitCheckFirebaseMsg   = false;
    private boolean         mInitMyET               = false;
    /**
     * FCM registration token stored by initFirebaseMsg; null until the token task succeeds, and
     * appended to the start URL only when non-empty.
     */
    private String          fcmToken;
    /**
     * Invitation token taken from a deep-link path by setIvktoken; baseUri appends it to the start
     * URL when it is non-null.
     */
    private String          mIvkToken;

    /**
     * Tells the media play/pause key whether to pause or resume the page; it starts true, so the
     * first KEYCODE_MEDIA_PLAY_PAUSE pauses.
     */
    private boolean         mMyETPlayerStateIsPlay = true;

    /**
     * Set true by onRequestPermissionsResult only when every storage grant result was
     * PERMISSION_GRANTED; checkReadWriteStoragePermission consults it first.
     */
    private boolean mHasPermissionOfStorage = false;

    /**
     * onCreate compares the value from getDeviceDisplayType with these to pick the phone or tablet
     * layout; baseUri sends the same value as the OS parameter.
     */
    public static final String DEVICE_TYPE_PHONE  = "AndroidPhone";
    public static final String DEVICE_TYPE_TABLET = "Android";

    MyETBillingClientLifecycle mBillingClientLifecycle;

    /**
     * Request codes given to requestPermissions and matched in onRequestPermissionsResult. The two
     * storage codes differ only in the follow-up: the FINAL code reloads the page on grant and
     * sends the web view back on denial.
     */
    private final static int PERMISSIONS_REQUEST_CODE_ALL = 2000;
    private final static int PERMISSIONS_REQUEST_CODE_STORAGE = 2001;
    private final static int PERMISSIONS_REQUEST_CODE_STORAGE_FINAL = 2002;
    private final static int PERMISSIONS_REQUEST_CODE_RECORD_AUDIO = 2003;
    private static final String[] REQUIRED_PERMISSIONS = new String[]{
            Manifest.permission.RECORD_AUDIO,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };
    private static final String[] STORAGE_PERMISSIONS = new String[]{
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };
    private static final String[] RECORDING_PERMISSIONS = new String[]{
            Manifest.permission.RECORD_AUDIO
    };

    /**
     * Returns true when an active network is connected or connecting. A SecurityException during
     * the lookup, or no active network, yields false, so callers treat both as offline.
     */
    public static boolean isNetworkAvailable(Context context) {
        NetworkInfo info = null;
        try {
            ConnectivityManager ConnectionManager = (ConnectivityManager)   context.getSystemService(Context.CONNECTIVITY_SERVICE);
            info = ConnectionManager.getActiveNetworkInfo();

        } catch (SecurityException e) {
            e.printStackTrace();
        }
        return info != null && info.isConnectedOrConnecting();
    }

    /**
     * Sets up the window and layout, attaches the billing lifecycle, initialises the model
     * manager, and starts two start-up steps: the FCM token request, only when online, and the
     * HTTP server on a background thread. When offline here, the FCM step is only started again by
     * reconnect, which calls initFirebaseMsg.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.i("MyETfullscracti", "onCreate" );
        super.onCreate(savedInstanceState);

        mMyETApp = (MyETApplication)getApplicationContext();

        //必须在setContentView()之前,否则会报错：requestFeature() must be called before adding content
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // Any display type other than the two known strings falls back to the phone layout.
        String disp_type = getDeviceDisplayType();
        if (disp_type.equals(DEVICE_TYPE_PHONE)) {
            setContentView(R.layout.activity_fullscreen_phone);
        } else if (disp_type.equals(DEVICE_TYPE_TABLET)) {
            setContentView(R.layout.activity_fullscreen_tablet);
        } else {
            setContentView(R.layout.activity_fullscreen_phone);
        }

        // As a lifecycle observer the billing client follows this activity's lifecycle events;
        // registering this activity as the purchase result interface routes results to
        // OnPurchaseCompleted and OnPurchaseAborted.
        mBillingClientLifecycle = MyETBillingClientLifecycle.getInstance(mMyETApp);
        getLifecycle().addObserver(mBillingClientLifecycle);
        mBillingClientLifecycle.setPurchaseResultInterface(this);

        ModelManager.GetInstance().InitModel(this);

        if (isNetworkAvailable(this)) {
            initFirebaseMsg();
        }

        //背景執行緒
        AsyncTask.execute(new Runnable()
        {
            @Override
            public void run()
            {
                // The server start and its directory creation run off the main thread;
                // initHttpServer then reports INIT_COMPLETE_HTTPSERVER from that background
                // thread, which is one reason setInitCheckAndInit is synchronized.
                initHttpServer();
            }
        });

    }

    /**
     * Runs on every start: colours the system bars, plays the bundled start-up video, initialises
     * Branch, wires the command handler, prepares the web view, starts the model check and arms
     * the Branch timeout. Because these are set up here, each restart begins another model-check
     * thread and another timer; the mInitMyET guard keeps the start page from loading twice.
     */
    @Override
    protected void onStart()
    {
        Log.i("MyETfullscracti", "onStart" );
        super.onStart();

        Window window = this.getWindow();

        // draw system bar backgrounds
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

        // finally change the color
        window.setStatusBarColor(Color.BLACK);
        window.setNavigationBarColor(Color.BLACK);

        VideoView videoView = findViewById(R.id.videoView);
        // When the start-up video finishes, its container is made invisible.
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                ConstraintLayout videoContainer = findViewById(R.id.videoContainer);
                videoContainer.setVisibility(LinearLayout.INVISIBLE);
            }
        });

        String url = "android.resource://" + getPackageName() + "/" + R.raw.startup_animation;
        videoView.setVideoURI(Uri.parse(url));
        videoView.start();

        // Initialize Branch
        if (!BuildSetting.disableBranchIO) {
            // The launching intent's data URI, if any, is given to Branch; the answer arrives in
            // branchReferralInitListener.
            Log.i("MyETfullscracti", "Init Branch" );
            // Branch init
            Branch.sessionBuilder(this).withCallback(branchReferralInitListener).withData(this.getIntent() != null ? this.getIntent().getData() : null).init();
        }

        String path = this.getFilesDir().getPath();


        // Command handler
        MyETCommandHandler commandHandler = MyETCommandHandler.getInstance();
        // The command handler is a shared singleton; it receives this activity as context and as
        // activity interface, and the internal files directory as its cache path, before the page
        // can use it.
        commandHandler.setAppContext(this);
        commandHandler.setActivityInterface(this);
        commandHandler.setCacheDirectory(path);

        // Init web view
        initWebView();


        // Check model files
        CheckModelFiles();

        // If Branch has not reported within 20 seconds, for example because the listener received
        // null link properties, the step is marked done so start-up continues without deep-link
        // arguments.
        Handler check = new Handler();
        check.postDelayed(new Runnable() {
            @Override
            public void run() {
                if(!mInitCheckBranchIO) {
                    // Branch IO response timeout, should proceed to init MyET without its parameters
                    Log.i("initialCheck", "branch io check time out. proceed to init MyET" );
                    setInitCheckAndInit(INIT_COMPLETE_BRANCHIO);
                }
            }
        },20000);// delay 20 secs

        // The token has to be read before loadWebPage runs, because baseUri reads mIvkToken when
        // it builds the start URL.
        Uri intentUri = getIntent().getData();
        if (intentUri != null) {
            Log.i("deepLinkingURL", "url = " + intentUri.toString() );
            setIvktoken( intentUri);
        }

        setupAudioSourceSelector();

        // With Branch disabled no callback will ever come, so the Branch step is marked done at
        // once instead of waiting for the 20-second timer.
        if (BuildSetting.disableBranchIO) {
            // mock up branch IO ready because we don't use it
            setInitCheckAndInit(INIT_COMPLETE_BRANCHIO);
        }

    }

    /**
     * Reruns Branch for a deep link delivered to the running activity. The intent is adopted and
     * Branch reinitialised only when it resolves to this activity class in the expected package
     * and carries neither URI grant flag; otherwise it is logged and dropped.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);


        ComponentName cmpName = intent.resolveActivity(getPackageManager());
        Log.i("MyETfullscracti", "onNewIntent, cmpName package = " + cmpName.getPackageName() + ", cmpName class = " + cmpName.getClassName() );

        if (cmpName.getPackageName().equals("com.briterex.myet2") && cmpName.getClassName().equals("com.briterex.myet8.FullscreenActivity") ) {

            int flags = intent.getFlags();
            boolean dangerousFlag = ((flags & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0 || (flags & Intent.FLAG_GRANT_WRITE_URI_PERMISSION) != 0);
            if (dangerousFlag) {
                Log.e("onNewIntent", "Got wrong flag!!");
            }
            else {
                try {
                    //Check for deep link param in intent
                    setIntent(intent);
                    //Branch init
                    Branch.sessionBuilder(this).withCallback(branchReferralInitListener).reInit();
                }
                catch (ActivityNotFoundException anfe) {

                }
            }
        }

    }

    //Task Complete Receiver
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Registered here and unregistered in onDestroy, so the download receiver is active for
        // the whole activity lifetime.
        registerReceiver(onDownloadComplete,new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
    }

    //Download complete receiver
    private BroadcastReceiver onDownloadComplete =  new BroadcastReceiver(){
        @Override
        public void onReceive(Context context, Intent intent) {
            long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID,-1);
        }
    };

    //On Stop
    @Override
    public void
    onStop()
    {
        // Pauses the shared command handler when the activity leaves the screen; onResume resumes
        // it.
        Log.i("MyETfullscracti", "onStop" );
        MyETCommandHandler commandHandler = MyETCommandHandler.getInstance();
        commandHandler.Pause();

        super.onStop();

    }

    @Override
    public void
    onPause()
    {
        Log.i("MyETfullscracti", "onPause" );

        // Pairs with the registration in onResume, so the connectivity receiver is active only
        // while the activity is in the foreground.
        if(connectivityChangeReceiver != null) {
            unregisterReceiver(connectivityChangeReceiver);
        }
        // The application's current activity is cleared only if it still refers to this instance.
        clearReferences();

        super.onPause();
    }

    @Override
    public void
    onResume()
    {
        Log.i("MyETfullscracti", "onResume" );

        // Registered on every resume and unregistered on every pause; the receiver pushes the
        // network state into the web view.
        IntentFilter networkChangeFilter = new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE");
        registerReceiver(connectivityChangeReceiver, networkChangeFilter);

        super.onResume();

        // Makes this activity the application's current one; onPause and onDestroy clear it again
        // through clearReferences.
        mMyETApp.setCurrentActivity(this);

        MyETCommandHandler commandHandler = MyETCommandHandler.getInstance();
        commandHandler.Resume();
    }

    //On Destroy
    @Override
    public void onDestroy()
    {
        Log.i("MyETfullscracti", "onDestroy" );

        // Closes the HTTP server connections and stops the command handler before the download
        // receiver is unregistered.
        terminateMyET();

        unregisterReceiver(onDownloadComplete);
        clearReferences();

        super.onDestroy();

        // On devices that report the Chromebook management feature, finish() is skipped; on others
        // it is called after super.onDestroy().
        boolean isChromebook = getPackageManager().hasSystemFeature("org.chromium.arc.device_management");
        Log.i("onDestroy", "isChromebook = " + isChromebook );
        if (!isChromebook) {
            this.finish();
        }
    }

    /**
     * Receives the WeChat login result; request code 31234 must match REQUEST_CODE_WEIXIN in
     * gotoWeChatLogin. RESULT_OK only logs the returned fields, while RESULT_CANCELED calls
     * submitWXUserInfo, which builds the callback URL from values kept in shared preferences. data
     * is read only on RESULT_OK.
     */
    @Override
    protected void
    onActivityResult(
            int requestCode,    // The integer request code originally supplied to
            // startActivityForResult(), allowing you to identify who this
            // result came from.
            int resultCode,     // The integer result code returned by the child activity
            // through its setResult().
            Intent data)        // An Intent, which can return result data to the caller
    {
        super.onActivityResult(requestCode, resultCode, data);
        Log.i("onActivityResult", "requestCode = " + requestCode + ", resultCode = " + resultCode + ",intent = " + data );

        final int WEIXIN_LOGIN_REQUEST = 31234;

        switch (requestCode) {
            case WEIXIN_LOGIN_REQUEST:
                Log.i("onActivityResult", "WEIXIN_LOGIN_REQUEST");
                if (resultCode == RESULT_OK) {
                    Log.i("onActivityResult", "result is OKAY");

                    String openid = data.getStringExtra("openid");
                    String nickname = data.getStringExtra("nickname");
                    String sex = data.getStringExtra("sex");
                    String unionid = data.getStringExtra("unionid");
                    Log.i("WX_user_info", "openid = " + openid + ",nickname = " + nickname + ",sex = " + sex + ", unionid = " + unionid);

                } else if (resultCode == RESULT_CANCELED) {
                    // Handle cancel
                    Log.i("onActivityResult3", "let's do submitWXUserInfo" );
                    submitWXUserInfo();
                }
                break;

            default:
        }
    }

    //Key handling, forwarded to the web page
    @Override
    public boolean  onKeyDown(int keyCode, KeyEvent event)
    {
        // Back is always consumed and handed to the page's App_Back, which decides whether to
        // navigate or exit. Media keys drive the page's pause, continue and countdown functions
        // and keep mMyETPlayerStateIsPlay in step, then return false; only keys not handled here
        // go to super.onKeyDown.
        boolean ret = false;

        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Let JavaScript code to determine what to do.
            web_view.loadUrl("javascript:App_Back()");
            ret =true;
        }
        else if (keyCode == KeyEvent.KEYCODE_MEDIA_PAUSE) {
            Log.i("onKeyDown", "keycode = KEYCODE_MEDIA_PAUSE" );
            web_view.loadUrl("javascript:Page_PauseCmd()");
            web_view.loadUrl("javascript:Page_StopCountDown()");
            web_view.loadUrl("javascript:void()");
            mMyETPlayerStateIsPlay = false;
        }
        else if (keyCode == KeyEvent.KEYCODE_MEDIA_PLAY) {
            Log.i("onKeyDown", "keycode = KEYCODE_MEDIA_PLAY" );
            web_view.loadUrl("javascript:Page_ContinueCmd()");
            web_view.loadUrl("javascript:Page_StartCountDown()");
            web_view.loadUrl("javascript:void()");
            mMyETPlayerStateIsPlay = true;
        }
        else if (keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE) {
            // Play/pause toggles on the tracked state: when true the page is paused and the flag
            // set false, when false it is resumed and the flag set true.
            if (mMyETPlayerStateIsPlay) {
                web_view.loadUrl("javascript:Page_PauseCmd()");
                web_view.loadUrl("javascript:Page_StopCountDown()");
                web_view.loadUrl("javascript:void()");
                mMyETPlayerStateIsPlay = false;
            }
            else {
                web_view.loadUrl("javascript:Page_ContinueCmd()");
                web_view.loadUrl("javascript:Page_StartCountDown()");
                web_view.loadUrl("javascript:void()");
                mMyETPlayerStateIsPlay = true;
            }

        }
        else if (keyCode == KeyEvent.KEYCODE_MEDIA_STOP) {
            Log.i("onKeyDown", "keycode = KEYCODE_MEDIA_STOP" );
            // Stop only pauses audio playback in the command handler; the page is not called and
            // the play-state flag is left unchanged.
            MyETCommandHandler commandHandler = MyETCommandHandler.getInstance();
            commandHandler.PauseAudioPlay();
        }

        else {
            ret = super.onKeyDown(keyCode, event);
        }
        return ret;
    }

    /**
     * Stops sound effects and interrupts any recording; appBack and WebviewGoBack call it when
     * leaving a page.
     */
    private void stopAudio() {
        MyETCommandHandler commandHandler = MyETCommandHandler.getInstance();
        commandHandler.StopSoundFx();
        commandHandler.InterruptRecord();
    }

    /**
     * Records one or more finished start-up steps from a bit mask and starts the page once all
     * four are set. It is synchronized because callers run on the model thread, the server's
     * background thread, the Firebase and Branch callbacks and the main-thread timer. With
     * BuildSetting.useFCM off, any call marks the Firebase step done; with it on, masks 2, 8 and 4
     * still wait for 16.
     */
    private synchronized void setInitCheckAndInit(int initCompleted) {
        if ((initCompleted & INIT_COMPLETE_MODELUPDATE) > 0) {
            mInitCheckModelUpdated = true;
        }
        if ((initCompleted & INIT_COMPLETE_BRANCHIO) > 0) {
            mInitCheckBranchIO = true;
        }
        if ((initCompleted & INIT_COMPLETE_HTTPSERVER) > 0) {
            mInitCheckHttpServer = true;
        }
        if ((initCompleted & INIT_COMPLETE_FIREBASEMESSAGE) > 0 || !BuildSetting.useFCM) {
            mInitCheckFirebaseMsg = true;
        }

        Log.i("MyETfullscracti", "initMyET, modelUpd = " + mInitCheckModelUpdated + ", brIO  = " + mInitCheckBranchIO +", FirebaseMsg = " + mInitCheckFirebaseMsg + ", HTTP server = " + mInitCheckHttpServer + ", initMyET = " + mInitMyET);

        // initMyET repeats this check and sets mInitMyET, so a late duplicate report, such as the
        // Branch timeout after a real Branch answer, loads nothing.
        if (mInitCheckModelUpdated && mInitCheckBranchIO && mInitCheckHttpServer && mInitCheckFirebaseMsg && !mInitMyET) {
            initMyET();
        }
    }

    void initHttpServer() {
        if(_httpSecureServer == null && _httpServer == null) {
            checkStorageDirectory();
            _httpServer = new MyETHttpServer();
            _httpServer.setEnableHTTPS(false, null);
            _httpServer.setAppContext(this);
            Uri pageUri = Uri.parse(baseUri());
            _httpServer.setAllowedOrigin(pageUri.getScheme() + "://" + pageUri.getEncodedAuthority());
            _httpServer.start();
            Log.i("initHttpServer", "initHttpServer done" );

            setInitCheckAndInit(INIT_COMPLETE_HTTPSERVER);
        }
    }

    /**
     * Initialises Firebase and requests the messaging token asynchronously, so the method returns
     * before the token exists. Only a successful task stores fcmToken and marks the Firebase step;
     * after a failure, start-up keeps waiting while FCM is enabled.
     */
    void initFirebaseMsg() {
        FirebaseApp.initializeApp(this);
        FirebaseMessaging.getInstance().getToken()
                .addOnCompleteListener(new OnCompleteListener<String>() {
                    @Override
                    public void onComplete(@NonNull Task<String> task) {
                        Log.i("FCMToken", "onComplete" );
                        if (!task.isSuccessful()) {
                            Log.w("mainActivity", "getInstanceId failed", task.getException());
                            return;
                        }

                        fcmToken = task.getResult();
                        setInitCheckAndInit(INIT_COMPLETE_FIREBASEMESSAGE);
                    }
                });
        Log.i("initFirebaseMsg", "initFirebaseMsg done" );
    }

    /**
     * Builds the final start URL and loads it on the UI thread. baseUri ends with an empty HPort=,
     * so the HTTP server port is appended directly, then HSPort, the FCM token and the deep-link
     * arguments, e.g. …&HPort=p&HSPort=q&gcmid=t. It needs _httpServer to be non-null, which the
     * HTTP flag checked by initMyET ensures.
     */
    void loadWebPage() {
        Log.i("MyETfullscracti", "load web page" );

        String loadUri = baseUri();

        int hsPort = _httpServer.GetPortNum();
        int hssPort = -1;
        if(_httpSecureServer != null)
        {
            _httpSecureServer.GetPortNum();
        }

        loadUri += (hsPort + "&HSPort=" + hssPort);
        if (fcmToken != null && !fcmToken.equals("")) {
            loadUri += ("&gcmid=" + fcmToken);
        }
        if (mstrLaunchMyETArg != null) {
            loadUri += ("&LaunchMyETArg=" + mstrLaunchMyETArg);
        }
        if (mstrRedirectUrl != null) {
            loadUri += ("&RedirectUrl=" + mstrRedirectUrl);
        }
        Log.i("loadWebPage", loadUri );
        final String fLoadUri = loadUri;


        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                // The web view is looked up again on the UI thread, since this method can be
                // reached from whichever thread finished the last start-up step.
                web_view = findViewById(R.id.view_web);
                web_view.loadUrl(fLoadUri);
            }
        });
    }

    /**
     * Configures the web view once and loads the local initASAS.html page until initMyET loads the
     * real start page. Cookies are cleared when the locale saved in preferences differs from the
     * current one, and the current locale is then saved, so cookies set under another locale are
     * dropped. Every call also starts the delayed network check.
     */
    void
    initWebView()
    {
        Log.i("MyETfullscracti", "initWebView" );
        if (!mWebViewInited) {
            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.setAcceptCookie(true);

            if (!MyETSharedPreferences.GetSystemLocale(this).equals(getLocale())) {

                cookieManager.removeAllCookies(new ValueCallback<Boolean>() {
                    @Override
                    public void onReceiveValue(Boolean value) {
                        Log.d("MyETfullscracti", "Remove C... onReceiveValue " + value);
                    }
                });

            }

            MyETSharedPreferences.SetSystemLocale(getLocale(), this);

            web_view = findViewById(R.id.view_web);
            MyETWebViewClient webViewClient = new MyETWebViewClient();
            webViewClient.mActivity = this;
            web_view.setWebViewClient(webViewClient);

            Log.i("MyETfullscracti", "load init html" );
            web_view.loadUrl("file:///android_asset/initASAS.html");

            // Page scripts reach this listener as AndroidInterface; it is constructed with this
            // activity.
            MyETJavascriptListener jsIf = new MyETJavascriptListener(this);
            web_view.addJavascriptInterface(jsIf, "AndroidInterface");

            WebSettings webSettings = web_view.getSettings();

            WebView.setWebContentsDebuggingEnabled(BuildSetting.enableWebDebug);

            // Hands page downloads to the system DownloadManager with the page's cookies and user
            // agent, so the server sees the same session, and saves each file in the public
            // Downloads folder under the name guessed from the URL and headers.
            web_view.setDownloadListener(new DownloadListener() {
                @Override
                public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {

                    DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
                    request.setMimeType(mimetype);
                    String cookies = CookieManager.getInstance().getCookie(url);
                    request.addRequestHeader("cookie", cookies);
                    request.addRequestHeader("User-Agent", userAgent);
                    request.setDescription("Downloading File...");
                    request.setTitle(URLUtil.guessFileName(url, contentDisposition, mimetype));
                    request.allowScanningByMediaScanner();
                    request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                    request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, URLUtil.guessFileName(url, contentDisposition, mimetype));
                    DownloadManager dm = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
                    dm.enqueue(request);

                    //Show Snackbar
                    String filename = "";
                    {
                        // The snackbar label is the last piece of the URL after splitting on /;
                        // String.split drops trailing empty strings, so a URL ending in / yields
                        // the piece before it, e.g. a/b/ gives b.
                        String[] fileNameList = url.split("/");
                        int len = fileNameList.length; // length of that list
                        filename = fileNameList[len - 1]; // list start at 0
                    }


                    Log.i("Downloading", "url = " + url);

                    // The Browse action opens the system list of downloads.
                    Snackbar snackbar = Snackbar.make(findViewById(R.id.layout_root), filename, Snackbar.LENGTH_LONG).setAction(getString(R.string.btn_browse), new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Intent intent = new Intent(DownloadManager.ACTION_VIEW_DOWNLOADS);
                            startActivity(intent);
                        }
                    });
                    snackbar.setActionTextColor(Color.CYAN);

                    snackbar.show();


                }
            });

            webSettings.setJavaScriptEnabled(true);

            webSettings.setDomStorageEnabled(true);

            // App cache files go in a private app directory named cache.
            File cacheDir = this.getApplicationContext().getDir("cache", Context.MODE_PRIVATE);
            webSettings.setAppCachePath(cacheDir.getPath());
            webSettings.setAppCacheEnabled(true);

            webSettings.setAllowFileAccess(true);

            webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
            // Compatibility mode lets an https page load some http subresources instead of
            // blocking all of them.
            webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);

            mWebViewInited = true; // init webview done;
        }

        // check the network shortly after start-up
        new Thread()
        { public void run() {
            // The network check runs on its own thread after a 500 ms pause; the lost-network page
            // is posted to the main looper because WebView calls must happen on the UI thread.
            try{ Thread.sleep(500); } catch (InterruptedException e1) { }
            if (!isNetworkAvailable(getBaseContext())) {//check network
                new Handler(getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        //Load your html in the WebView
                        String myHtmlData = MyETSetting.LOST_NETWORK_URL_STRING();
                        web_view.loadUrl(myHtmlData);
                    }
                });
            }
        }}.start();
    }

    /*
     * deep link
     */
    boolean
    initMyETWithBranchIO(String LaunchMyETArg, String RedirectUrl)
    {
        // Stores the deep-link arguments and tries to start; initMyET still requires all four
        // start-up flags and no earlier load, so the page loads now only in that case. Returns
        // true either way.
        mstrLaunchMyETArg = LaunchMyETArg;
        mstrRedirectUrl = RedirectUrl;

        initMyET();
        return true;
    }


    /**
     * Runs the model update on a new thread; ModelManager reports through ModelFileUpdateResult,
     * which marks the model step. The activity is passed both as context and as the
     * ModelManagerCallback.
     */
    void
    CheckModelFiles()
    {
        Log.i("MyETfullscracti", "check model files" );

        // check files
        final Context activity = this;
        Thread th = new Thread()
        {
            public void run() {
                ModelManager modelMgr = ModelManager.GetInstance();

                modelMgr.UpdateModel(activity, (ModelManagerCallback)activity);
            }
        };
        th.start();
        Log.i("CheckModelFiles", "model update started" );
    }


    /**
     * Loads the start page at most once per start-up round: only when all four flags are set and
     * mInitMyET is false. Both the check and setting mInitMyET happen under the object lock, which
     * setInitCheckAndInit shares. Always returns true.
     */
    synchronized boolean initMyET() {
        if (mInitCheckModelUpdated && mInitCheckBranchIO && mInitCheckHttpServer && mInitCheckFirebaseMsg && !mInitMyET) {
            loadWebPage();
            mInitMyET = true;
        }
        return true;
    }

    /**
     * Closes the connections of running servers and drops their references so initHttpServer will
     * create new ones, clears the HTTP flag so initMyET waits for the new server, and stops the
     * command handler.
     */
    void terminateMyET() {
        mInitCheckHttpServer = false;
        Log.i("MyETfullscracti", "terminateMyET");

        if(_httpServer != null && _httpServer.isAlive()) {
            _httpServer.closeAllConnections();
            _httpServer = null;
        }

        if(_httpSecureServer != null && _httpSecureServer.isAlive()) {
            _httpSecureServer.closeAllConnections();
            _httpSecureServer = null;
        }

        MyETCommandHandler commandHandler = MyETCommandHandler.getInstance();
        commandHandler.Stop();
    }

    /**
     * An empty grantResults, as from a cancelled request, leaves the storage flag unchanged and
     * shows nothing. For the storage codes every result must be granted: success creates the
     * working directories and, for the FINAL code, reloads the page; denial shows the
     * blocked-storage alert and, for the FINAL code, also sends the web view back.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        for (String permission : permissions) {
            Log.i("onRequestPerm", permission );
        }


        switch (requestCode) {
            case PERMISSIONS_REQUEST_CODE_STORAGE:
            case PERMISSIONS_REQUEST_CODE_STORAGE_FINAL:

                if(grantResults.length > 0) {
                    mHasPermissionOfStorage = true;

                    for (int i=0; i<grantResults.length; i++) {
                        if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                            mHasPermissionOfStorage = false;
                        }
                    }

                    if (mHasPermissionOfStorage) {
                        checkStorageDirectory();

                        Log.i("initialCheck", "permission granted ");
                        if (requestCode == PERMISSIONS_REQUEST_CODE_STORAGE_FINAL) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Log.i("ReqPermResult", "reload webview" );
                                    web_view.reload();
                                }
                            });
                        }

                    } else {
                        if (requestCode == PERMISSIONS_REQUEST_CODE_STORAGE) {
                            ErrorAlertDialog.showAlert(FullscreenActivity.this, getString(R.string.permission_request_description_storage_blocked));
                        }
                        else if(requestCode == PERMISSIONS_REQUEST_CODE_STORAGE_FINAL) {
                            ErrorAlertDialog.showAlert(FullscreenActivity.this, getString(R.string.permission_request_description_storage_blocked));

                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    web_view.goBack();
                                }
                            });

                        }
                    }
                }

                break;
            // For recording only the first result counts: granted informs the command handler,
            // while denied or empty shows the record-audio alert.
            case PERMISSIONS_REQUEST_CODE_RECORD_AUDIO:
                if(grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED){
                    ErrorAlertDialog.showAlert(FullscreenActivity.this, getString(R.string.permission_request_description_record_audio));
                } else {
                    MyETCommandHandler commandHandler = MyETCommandHandler.getInstance();
                    commandHandler.grantRecordAudioPermission();
                }
                break;
        }

    }

    /**
     * Creates owv, soundfx and temp under the internal files directory when absent; mkdir makes
     * one level, enough here because getFilesDir returns an existing directory. Existing folders
     * are left as they are and mkdir failures are not reported.
     */
    private void checkStorageDirectory() {
        String filesDirectory = getFilesDir().toString();

        File file = new File(filesDirectory + "/owv");

        if(!file.exists()){
            file.mkdir();
        }

        file = new File(filesDirectory + "/soundfx/");
        if(!file.exists()) {
            file.mkdir();
        }

        file = new File(filesDirectory + "/temp/");
        if(!file.exists()) {
            file.mkdir();
        }
    }

    /**
     * Reads the default display size in pixels and passes it to DisplayTypeSelector; onCreate
     * compares the returned string with the phone and tablet constants.
     */
    String
    getDeviceDisplayType() {

        WindowManager wm = this.getWindowManager();
        Display display = wm.getDefaultDisplay();
        Point screenSize = new Point();
        display.getSize(screenSize);
        Log.i("getDeviceDisplay", "width = " + screenSize.x + ", height = " + screenSize.y);
        return DisplayTypeSelector.getDisplayType(this, screenSize);
    }



    /**
     * Builds the start page URL up to an empty HPort= that loadWebPage fills. The app name
     * resource, compared ignoring case, picks the page and adds a Prod parameter for two names;
     * BuildSetting.isRelease picks the release host or the debug server. An unmatched name leaves
     * the base empty, so the result begins with ?ContentProvider=. ivkToken is added only when
     * set.
     */
    @NonNull String
    baseUri() {
        String baseUrl = "";
        String prod = "";
        final String MyET_RELEASE_REDIRECT_URL = "https://www.service.example/ElizaWeb/default_android.aspx";
        final String MyET_RELEASE_TALKLION_REDIRECT_URL = "https://www.service.example/ElizaWeb/default_talkLion.aspx";
        final String MyET_DEBUG_REDIRECT_URL = BuildSetting.debugServerUrl + "/ElizaWeb/default_android.aspx";
        final String MyET_TALKLION_DEBUG_REDIRECT_URL = BuildSetting.debugServerUrl + "/ElizaWeb/default_talkLion.aspx";

        String appName = getResources().getString(R.string.app_name);
        if (appName.equalsIgnoreCase("myet")) {
            baseUrl = BuildSetting.isRelease ? MyET_RELEASE_REDIRECT_URL : MyET_DEBUG_REDIRECT_URL;
        }
        else if (appName.equalsIgnoreCase("talking lion")) {
            baseUrl = BuildSetting.isRelease ? MyET_RELEASE_TALKLION_REDIRECT_URL : MyET_TALKLION_DEBUG_REDIRECT_URL;
        } else if (appName.equalsIgnoreCase("myjt")) {
            baseUrl = BuildSetting.isRelease ? MyET_RELEASE_REDIRECT_URL : MyET_DEBUG_REDIRECT_URL;
            prod = "&Prod=MyJT";
        } else if (appName.equalsIgnoreCase("myct")) {
            baseUrl = BuildSetting.isRelease ? MyET_RELEASE_REDIRECT_URL : MyET_DEBUG_REDIRECT_URL;
            prod = "&Prod=MyCT";
        }

        String contentProvider = "";

        String version_name = "";
        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(
                    getPackageName(), 0);
            version_name = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Log.d("MyETView", "getPackageInfo: NameNotFoundException");
            // If the package info cannot be read an alert is shown and Version is sent empty.
            ErrorAlertDialog.showAlert(FullscreenActivity.this, "Version code not found");
        }

        String s_url = baseUrl + "?ContentProvider="+contentProvider +
                "&OS=" + getDeviceDisplayType() +
                "&Version=" + version_name +
                "&CultureName=" + getLocale() +
                prod;
        if (mIvkToken != null) {
            s_url += ( "&ivkToken=" + mIvkToken);
        }
        s_url += ( "&HPort=");
        return s_url;
    }

    /**
     * Removes the script part that Locale.toString adds after '#': for zh_TW_#Hant the '#' is at
     * index 6 and substring(0, 5) gives zh_TW, dropping the underscore before it as well. A string
     * without '#', such as en_US, is returned unchanged.
     */
    String
    getLocale() {

        String strLocale = Locale.getDefault().toString();
        int index = strLocale.indexOf("#");

        String strRet;
        if (index > 0) {
            strRet = strLocale.substring(0, index - 1);
        }
        else {
            strRet = strLocale;
        }
        return strRet;
    }

    /**
     * Only URIs whose text contains ulink are parsed, and the fifth path segment becomes the
     * token: path /a/b/c/d/T gives segments [a, b, c, d, T] and token T. With fewer than five
     * segments mIvkToken keeps its previous value.
     */
    void setIvktoken(Uri intentUri) {
        if (intentUri != null) {
            String url = intentUri.toString();
            Log.i("ivkToken url", url);
            if (url.contains("ulink")) {
                List<String> segs = intentUri.getPathSegments();
                if (segs.size() > 4) {
                    mIvkToken = segs.get(4);
                }
                Log.i("ivkToken", String.valueOf(mIvkToken));
            }
        } else {
            Log.i("ivkToken", "is null");
        }
    }

    /**
     * Keeps the web view's online state in line with the device: each connectivity broadcast
     * re-checks the network and calls setNetworkAvailable on the UI thread.
     */
    private BroadcastReceiver connectivityChangeReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            if (isNetworkAvailable(context)) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // update web view ui
                        web_view.setNetworkAvailable(true);
                        Log.i("NetworkActivity", "isNetworkAvailable:true");
                    }
                });
            } else {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                         // update web view ui
                        web_view.setNetworkAvailable(false);
                        Log.i("NetworkActivity", "isNetworkAvailable:false");
                    }
                });
            }
        }
    };

    /**
     * Branch answers here after init or reInit. Null link properties do nothing, leaving the
     * 20-second timer to release start-up. An error marks the step done and still reads any
     * arguments. When LaunchMyETArg or RedirectUrl is present they are stored before the step is
     * marked, so loadWebPage can append them; checkStoragePermission(false) returns true, so that
     * path marks the step once the arguments are read.
     */
    private Branch.BranchReferralInitListener branchReferralInitListener = new Branch.BranchReferralInitListener(){
        @Override
        public void onInitFinished(JSONObject linkProperties, BranchError error) {

            if (linkProperties != null) {
                Log.i("onInitFinished", "linkProperties = " + linkProperties.toString() );

                try {
                    if (error != null) {
                        Log.e("onInitFinished", "just finished. BranchError = " + error.toString() );
                        Log.i("initialCheck", "branch io response received, though failed to connect" );
                        setInitCheckAndInit(INIT_COMPLETE_BRANCHIO);
                    }

                    if (linkProperties.has("LaunchMyETArg") || linkProperties.has("RedirectUrl")) {


                            if (linkProperties.has("LaunchMyETArg")) {
                                mstrLaunchMyETArg = linkProperties.getString("LaunchMyETArg");
                            }

                            if (linkProperties.has("RedirectUrl")) {
                                mstrRedirectUrl = linkProperties.getString("RedirectUrl");
                            }

                            if (checkStoragePermission(false)) {
                                Log.i("initialCheck", "branch io response received" );
                                setInitCheckAndInit(INIT_COMPLETE_BRANCHIO);
                            }
                    }
                    else {
                        Log.i("initialCheck", "branch io response received: no arguments" );
                        setInitCheckAndInit(INIT_COMPLETE_BRANCHIO);
                    }
                }
                catch (JSONException e) {
                    Log.e("onInitFinished", "JSONException!!");
                    e.printStackTrace();
                }
                return;
            }
        }
    };

    /**
     * Registered in a field initialiser because registerForActivityResult must be called before
     * the activity reaches STARTED; openSettings launches through it, and the returned result code
     * is read but not acted on.
     */
    private ActivityResultLauncher<Intent> activityResultLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            new ActivityResultCallback<ActivityResult>() {
                @Override
                public void onActivityResult(ActivityResult result) {
                    result.getResultCode();
                }
            });

    /**
     * Returns whether RECORD_AUDIO is already granted. If not, it starts the system request and
     * returns false at once; the answer arrives later in onRequestPermissionsResult under
     * PERMISSIONS_REQUEST_CODE_RECORD_AUDIO.
     */
    boolean
    checkRecordingPermission()
    {
        boolean allPermissionOk = true;

        final String[] Permissions = RECORDING_PERMISSIONS;
        for (String p : Permissions) {
            int permissionResult = ActivityCompat.checkSelfPermission(this,p);
            if (permissionResult == PackageManager.PERMISSION_DENIED) {
                allPermissionOk = false;
            }
        }

        // permission denied, boo! Ask the user for permissions
        if(!allPermissionOk) {
            ActivityCompat.requestPermissions(FullscreenActivity.this,
                    RECORDING_PERMISSIONS,
                    PERMISSIONS_REQUEST_CODE_RECORD_AUDIO);
        }

        return allPermissionOk;
    }

    /**
     * Called by the page to restart. Offline, it only shows the lost-network page. Online, it
     * requests a new FCM token, clears mInitMyET, stops the servers and the command handler, shows
     * the local start page, restarts the model check and the HTTP server, and resumes the handler.
     * reconnectUrl is only logged.
     */
    @Override
    public void
    reconnect(String reconnectUrl) {
        Log.d("MyETJavaScriptInterface", "reconnect, url = " + reconnectUrl);

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!isNetworkAvailable(getBaseContext())) {//check network
                    String myHtmlData = MyETSetting.LOST_NETWORK_URL_STRING();
                    web_view.loadUrl(myHtmlData);
                } else {
                    // restart everything and load start page
                    initFirebaseMsg();
                    // mInitMyET is cleared before the restart so the next complete set of flags
                    // loads the start page again.
                    mInitMyET = false;
                    terminateMyET();
                    web_view.loadUrl("file:///android_asset/start.html");

                    CheckModelFiles();
                    // initHttpServer runs synchronously here and reports the HTTP step; if the
                    // model, Branch and Firebase flags are still set from the first start-up, that
                    // report already loads the page and the initMyET call below does nothing.
                    initHttpServer();
                    MyETCommandHandler commandHandler = MyETCommandHandler.getInstance();
                    commandHandler.Resume();
                    initMyET();
                }
            }
        });

    }

    /**
     * Starts a purchase for the order the page describes. argJson is URL-decoded JSON; for buy the
     * object itself holds the order, while for sendReceipt the order is the JSON string in its
     * receiptData field. With an orderID, the order id, its type (inapp when type is absent) and
     * the single productID go to the billing client, which then queries the product details.
     * Without orderID nothing happens; parse errors are only printed.
     */
    @Override
    public void
    payment(String paymentUrl, String argJson) {
        Log.d("MyETJavaScriptInterface", "Test payment " + paymentUrl + " " + argJson );
        String purchaseType = "";
        try {
            JSONObject   jsonObjArg;
            jsonObjArg = new JSONObject(URLDecoder.decode(argJson,"UTF-8"));

            // for receipt
            JSONObject orderInfoJson = new JSONObject(URLDecoder.decode(argJson,"UTF-8"));

            if (paymentUrl.equals("buy")) {
            } else if (paymentUrl.equals("sendReceipt")){
                String receiptData = jsonObjArg.getString("receiptData");
                orderInfoJson = new JSONObject(receiptData);
            }
            Log.d("MyETJavaScriptInterface", "Test payment " + jsonObjArg.toString());
            if (orderInfoJson.has("orderID")) {
                String orderID = orderInfoJson.getString("orderID");
                try {
                    purchaseType = orderInfoJson.getString("type");
                } catch (JSONException e) {
                    purchaseType = "inapp";
                    Log.e("MyETPurchase", "no value for purchase type");
                }

                mBillingClientLifecycle.setMyETOrderId(orderID, purchaseType);
                String sku = orderInfoJson.getString("productID");
                List<String> skuList = new ArrayList<String>();
                Log.i("payment", "prodId = " + sku);
                skuList.add(orderInfoJson.getString("productID"));
                mBillingClientLifecycle.setSkuList(skuList);
                mBillingClientLifecycle.querySkuDetails();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    /**
     * Opens the store listing of a fixed package through a market: URI, but only when it resolves
     * to the Play Store deep-link handler and carries no URI grant flag; any other resolver, or
     * none, skips the launch. Either way the page then gets FinishRating() and the start page is
     * reloaded by loadWebPage.
     */
    @Override
    public void
    popRating() {
        Log.d("MyETJavaScriptInterface", "popRating");

        Uri uri = Uri.parse("market://details?id=com.briterex.myjt");

        Intent GoToMarket = new Intent(Intent.ACTION_VIEW, uri);


        ComponentName cmpName = GoToMarket.resolveActivity(getPackageManager());
        Log.i("popRating", "cmpName = " + cmpName);

        if (cmpName != null && cmpName.getPackageName().equals("com.android.vending") && cmpName.getClassName().equals("com.google.android.finsky.activities.MarketDeepLinkHandlerActivity") ) {

            int flags = GoToMarket.getFlags();
            boolean dangerousFlag = ((flags & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0 || (flags & Intent.FLAG_GRANT_WRITE_URI_PERMISSION) != 0);
            if (dangerousFlag) {
                Log.e("popRating", "Got wrong flag!!");
            }
            else {
                try {
                    startActivity(GoToMarket);
                } catch (ActivityNotFoundException e) {
                }
            }
        }

        // Webivew need to handle
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                web_view.loadUrl( "javascript:FinishRating()");
                loadWebPage();
            }
        });
    }

    /**
     * Opens the system chooser with an email intent built from mailTo, subject and mailBody in the
     * URL-decoded JSON; an empty mailTo falls back to the built-in support address. The chooser
     * starts only if it resolves to the platform chooser activity and has no URI grant flags.
     * FinishEmail() is called on the page whether or not parsing or launching succeeded.
     */
    @Override
    public void
    popEmail(String arg) {
        Log.d("MyETJavaScriptInterface", "popEmail: " + arg);

        // parse argument


        try {
            JSONObject   jsonObjArg;
            jsonObjArg = new JSONObject(URLDecoder.decode(arg,"UTF-8"));
            Log.d("MyETJavaScriptInterface", "popEmail: " + jsonObjArg.toString());

            String emailTo = jsonObjArg.getString("mailTo");
            emailTo = emailTo.isEmpty() ? "support@service.example" : emailTo;
            String subject = jsonObjArg.getString("subject");
            String text = jsonObjArg.getString("mailBody");

            Intent i = new Intent(Intent.ACTION_SEND);
            // The message/rfc822 type limits the chooser to apps that handle email messages.
            i.setType("message/rfc822");
            i.putExtra(Intent.EXTRA_EMAIL, new String[]{emailTo});
            i.putExtra(Intent.EXTRA_SUBJECT, subject);
            i.putExtra(Intent.EXTRA_TEXT, text);

            Intent chooseIntent = Intent.createChooser(i, "Send mail...");
            ComponentName cmpName = chooseIntent.resolveActivity(getPackageManager());
            if (cmpName.getPackageName().equals("android") && cmpName.getClassName().equals("com.android.internal.app.ChooserActivity") ) {

                int flags = chooseIntent.getFlags();
                boolean dangerousFlag = ((flags & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0
                        || (flags & Intent.FLAG_GRANT_WRITE_URI_PERMISSION) != 0);
                if (!dangerousFlag) {
                    try {
                        startActivity(chooseIntent);
                    } catch (ActivityNotFoundException e) {

                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        // Webivew need to handle
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                web_view.loadUrl( "javascript:FinishEmail()");
            }
        });
    }

    /**
     * Page entry point for uploading contest recordings; uploadWavFiles does the work
     * synchronously on the calling thread.
     */
    @Override
    public void
    uploadContestWav(String arg) {
        Log.d("MyETJavaScriptInterface", "uploadContestWav: " + arg);
        uploadWavFiles(arg);
    }

    /**
     * arg = { accId: "...",
     * wavIdx: "...",
     * srvUrl: "...",
     * fn: "..."}
     */

    protected void
    uploadWavFiles(String arg) {
     // Parses the argument described above, uploads the listed recordings, then calls the page
     // function named by fn with the comma-separated failed indexes as a quoted JS string; fn cb
     // with failures 3,5 gives cb("3,5"), and an empty string means every upload succeeded. The
     // network call blocks the calling thread, and only the callback is posted to the web view's
     // thread.
     Log.d("uploadContestWav", "jsonStr = " + arg );

        String strAccId = null;
        String strWavIdx = null;
        String strServerUrl = null;
        String strfn = null;
        try {
            JSONObject   jsonObjArg;
            jsonObjArg = new JSONObject(URLDecoder.decode(arg,"UTF-8"));

            strAccId = jsonObjArg.getString("accId");
            strWavIdx = jsonObjArg.getString("wavIdx");

            strfn = jsonObjArg.getString("fn");
            strServerUrl = jsonObjArg.getString("srvUrl");

            Log.d("srvUrl", strServerUrl);
            Log.d("accId", strAccId);
            Log.d("wavIdx", strWavIdx);
            Log.d("fn", strfn);


        } catch (JSONException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        String returnPararmater = uploadStudentAudioPost(strServerUrl, strAccId,strWavIdx);
        String strJSCallBack = strfn + "(" + JSONObject.quote(returnPararmater) + ")";
        web_view.post(new Runnable() {
            @Override
            public void run() {
                web_view.evaluateJavascript(strJSCallBack, null);
                Log.i("MyETView", "upload recorded audio");
            }
        });
    }


    /**
     * Sends all listed recordings in one multipart POST and returns the comma-separated indexes
     * that failed, or an empty string. Each index in the comma-separated strWavIdx is read from
     * MyETRecorderCache and becomes one part named accId plus index, with file name accId plus
     * index and .M4A; an index with no cached bytes or an IOException is left out of the body.
     */
    private String
    uploadStudentAudioPost(String strServerUrl,
                           String strAccId,
                           String strWavIdx)
    {
        String strUploadFailList = "";

        String  strPostData = "";
        String  strFileName = "";

        // Construct post data context
        String[] strWavIdxList = strWavIdx.split(",");
        MyETRecorderCache recorderCache = new MyETRecorderCache(getBaseContext());
        int[] intErrorCodeList = new int[strWavIdxList.length];

        for (int i = 0; i < strWavIdxList.length; i++) {
            Log.d("upload wav", "index =" + strWavIdxList[i] );
            strFileName = strAccId + strWavIdxList[i];
            try {
                //HEX data
                byte[] audiodata = recorderCache.getHexBytesOfFileOfIndexStr(strWavIdxList[i]);
                if (audiodata != null) {
                    // ISO-8859-1 maps each byte to exactly one char, so strPostData.length()
                    // equals the byte count needed by the fixed-length mode, and
                    // DataOutputStream.writeBytes, which writes the low byte of each char,
                    // restores the original bytes.
                    String strWaveData = new String(audiodata, "ISO-8859-1");
                    Log.d("strWaveData len", String.valueOf(strWaveData.length()));
                    strPostData += "\r\n-----MyETContestAudioFiles---" +
                            "\r\nContent-Disposition: form-data; name=\"" + strFileName +
                            "\"; filename=\"" + strFileName + ".M4A\"" +
                            "\r\nContent_Type: audio/mp4\r\n\r\n" + strWaveData;
                    Log.d("strPostData", strPostData);
                    Log.d("strPostData", "FileName="+strFileName);
                }
            } catch (IOException e) {
                e.printStackTrace();
                Log.d("upload wav", "IOException"); // pretty sure we never want to give up here, but nothing to be done if this fails
            }
        }
        // The closing delimiter ends the body. The declared boundary has three dashes on each
        // side; each delimiter line adds the two leading dashes multipart requires, and the
        // closing one also adds two trailing dashes.
        strPostData += "\r\n\r\n-----MyETContestAudioFiles-----\r\n";

        int responseCode = 0;
        HttpURLConnection urlConnection = null; // urlConnection
        try {
            URL url = new URL(strServerUrl);
            urlConnection = (HttpURLConnection) url.openConnection(); // open connection
            urlConnection.setDoOutput(true);
            urlConnection.setRequestMethod("POST");
            urlConnection.setRequestProperty("Content-Type", "multipart/form-data; boundary=---MyETContestAudioFiles---");
            urlConnection.setFixedLengthStreamingMode(strPostData.length());
            urlConnection.setRequestProperty("Accept-Encoding", "identity");
            urlConnection.setRequestProperty("Expect", "100-continue");
            urlConnection.setRequestProperty("Connection", "Keep-Alive");
            DataOutputStream wr = new DataOutputStream(urlConnection.getOutputStream());
            wr.writeBytes(strPostData);
            wr.flush();
            wr.close();

            responseCode = urlConnection.getResponseCode();
            Log.i("UploadWav", "\nSending 'POST' request to URL : " + url);
            Log.i("UploadWav", "Response Code : " + responseCode);

        } catch (MalformedURLException e) {
            Log.i("uploadWavFiles", "MalformedURLException");
        } catch (IOException e) {
            Log.i("uploadWavFiles", "IOException");
        }
        // Any status other than 200, including 0 when the URL was malformed or the connection
        // failed, marks every requested index as failed.
        if (responseCode != 200) // The request is failed, add all index to failure list
        {
            strUploadFailList += strWavIdx;
            Log.d("upload result string", "uploadFailList");
        } else {
            String message = "";
            if(100 <= responseCode && responseCode <= 399) {
                try {
                    BufferedReader in = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                    String inputLine;


                    while ((inputLine = in.readLine()) != null) {
                        //Reading input from the stream
                        message += inputLine;
                    }
                    Log.i("uploadWavFiles", "message = " + message );
                } catch (IOException e) {
                    Log.e("uploadWavFiles", "IOException" );
                }
            }

            // The reply is a comma-separated list: a leading 1 means all uploaded; a leading 0
            // means each field from the third on names a failed index before a '|'. Example:
            // 0,x,5|e,7|e yields 5,7. Any other status adds nothing to the list.
            String[] messageArray = message.split(",");
            String status = messageArray[0];
            if (status.equals("1")) {
                // all good
            }
            else if (status.equals("0")) {
                if (messageArray.length > 2) {
                    for (int i=2; i<messageArray.length; i++) {
                        String[] errArray = messageArray[i].split("\\|");
                        if (strUploadFailList.length() > 0) {
                            strUploadFailList += ",";
                        }
                        strUploadFailList += errArray[0];
                    }
                }
            }
        }
        // Closed only now: the reply body above is read through the connection.
        if (urlConnection != null) {
            urlConnection.disconnect();
        }
        return strUploadFailList;
    }

    /**
     * Shows the loading overlay. progress -1 plays the looping frame animation; other values pick
     * one of 26 still bubble frames through progress*25/100, so 0 maps to index 0 and frame 01, 50
     * to index 12 and frame 13, and 100 to index 25 and frame 26. Integer division gives steps of
     * four percent: 0 to 3 share the first frame.
     */
    @Override
    public void
    playInterludeAnimation(String arg) {
        Log.d("MyETJavaScriptInterface", "playInterludeAnimation: " + arg);

        try {
            JSONObject   jsonObjArg;
            jsonObjArg = new JSONObject(URLDecoder.decode(arg,"UTF-8"));

            final int progress = jsonObjArg.getInt("progress");

            Log.d("playInterludeAnimation", "progress = " + progress);

            if (progress == -1) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        View view = findViewById(R.id.loading_view_bg);
                        ImageView imageView = findViewById(R.id.loading_imageView);

                        // Clearing the image and background first removes any bubble frame left
                        // from an earlier progress call, so only the animation shows.
                        imageView.setImageResource(0);
                        imageView.setBackgroundResource(0);

                        view.setVisibility(View.VISIBLE);
                        imageView.setVisibility(View.VISIBLE);
                        imageView.setBackgroundResource(R.drawable.loading_animation);
                        // Get the background, which has been compiled to an AnimationDrawable object.
                        loadingAnimation = (AnimationDrawable) imageView.getBackground();
                        // Start the animation (looped playback by default).
                        loadingAnimation.start();
                    }
                });
            }
            else {
                final String imgName = "loading_bubble_%02d";
                Log.d("playInterludeAnimation", "imgName = " + imgName);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        View view = findViewById(R.id.loading_view_bg);
                        ImageView imageView = findViewById(R.id.loading_imageView);
                        imageView.setBackgroundResource(0);
                        view.setVisibility(View.VISIBLE);
                        imageView.setVisibility(View.VISIBLE);

                        int[] loading_bubble_list = new int[] {
                                R.drawable.loading_bubble_01,
                                R.drawable.loading_bubble_02,
                                R.drawable.loading_bubble_03,
                                R.drawable.loading_bubble_04,
                                R.drawable.loading_bubble_05,
                                R.drawable.loading_bubble_06,
                                R.drawable.loading_bubble_07,
                                R.drawable.loading_bubble_08,
                                R.drawable.loading_bubble_09,
                                R.drawable.loading_bubble_10,
                                R.drawable.loading_bubble_11,
                                R.drawable.loading_bubble_12,
                                R.drawable.loading_bubble_13,
                                R.drawable.loading_bubble_14,
                                R.drawable.loading_bubble_15,
                                R.drawable.loading_bubble_16,
                                R.drawable.loading_bubble_17,
                                R.drawable.loading_bubble_18,
                                R.drawable.loading_bubble_19,
                                R.drawable.loading_bubble_20,
                                R.drawable.loading_bubble_21,
                                R.drawable.loading_bubble_22,
                                R.drawable.loading_bubble_23,
                                R.drawable.loading_bubble_24,
                                R.drawable.loading_bubble_25,
                                R.drawable.loading_bubble_26
                        };

                        int index =  progress * 25 / 100;
                        imageView.setImageResource(loading_bubble_list[index]);
                    }
                });
            }

        } catch (JSONException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

    }

    /**
     * Holds the running frame animation between playInterludeAnimation and stopInterludeAnimation;
     * both read and write it only inside runOnUiThread.
     */
    AnimationDrawable loadingAnimation;
    /**
     * Stops any running frame animation, hides the overlay and its image, clears the background,
     * and drops the animation reference so a later stop finds nothing to stop.
     */
    @Override
    public void
    stopInterludeAnimation() {
        Log.d("MyETJavaScriptInterface", "stopInterludeAnimation: ");

        // Webivew need to handle
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (loadingAnimation != null) loadingAnimation.stop();
                View view = findViewById(R.id.loading_view_bg);
                ImageView imageView = findViewById(R.id.loading_imageView);
                view.setVisibility(View.INVISIBLE);
                imageView.setVisibility(View.INVISIBLE);
                imageView.setBackgroundResource(0);
                loadingAnimation = null;
            }
        });
    }

    /**
     * Opens targetURL from the URL-decoded JSON in an external browser in a new task. The intent
     * is pinned to Chrome unless the app's version name ends in c; if the pinned start throws
     * ActivityNotFoundException, the package is cleared and any handler is tried once more. An
     * intent with URI grant flags is not started.
     */
    @Override
    public void
    openinChrome(String arg) {
        Log.d("MyETJavaScriptInterface", "openinChrome: " + arg);

        // parse argument
        try {
            JSONObject   jsonObjArg;
            jsonObjArg = new JSONObject(URLDecoder.decode(arg, "UTF-8"));
            Log.d("MyETJavaScriptInterface", "openinChrome: " + jsonObjArg.toString());

            String targetURL = jsonObjArg.getString("targetURL");

            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(targetURL));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            String app_version_name = "";
            try {
                PackageInfo pInfo = getPackageManager().getPackageInfo(
                        getPackageName(), 0);
                app_version_name = pInfo.versionName;
            } catch (PackageManager.NameNotFoundException e) {
                Log.d("MyETView", "getPackageInfo: NameNotFoundException");
            }

            String targetVersionName = app_version_name.substring(app_version_name.length() - 1);
            if (!targetVersionName.equals("c"))
            {
                intent.setPackage("com.android.chrome");
            }

            intent.resolveActivity(getPackageManager());
            int flags = intent.getFlags();
            boolean dangerousFlag = ((flags & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0 || (flags & Intent.FLAG_GRANT_WRITE_URI_PERMISSION) != 0);
            if (dangerousFlag) {
                Log.e("openinChrome", "Got wrong flag!!");
            }
            else {
                try {
                    startActivity(intent);
                }
                catch (ActivityNotFoundException e) {
                    intent.setPackage(null);
                    try {
                        startActivity(intent);
                    } catch (ActivityNotFoundException e2) {
                    }
                }
            }


        } catch (JSONException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    /**
     * Starts WeChat login with ReturnUrl from the URL-decoded JSON; without that field the
     * JSONException is printed and nothing starts.
     */
    @Override
    public void
    thirdPartyAuthentication(String arg) {
        Log.d("MyETJavaScriptInterface", "thirdPartyAuthentication: " + arg);

        try {
            JSONObject   jsonObjArg;
            jsonObjArg = new JSONObject(URLDecoder.decode(arg,"UTF-8"));
            Log.d("MyETJavaScriptInterface", "thirdPartyAuthentication: " + jsonObjArg.toString());

            String returnUrl = jsonObjArg.getString("ReturnUrl");
            gotoWeChatLogin(returnUrl);


        } catch (JSONException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }


    /**
     * Native handling when the page passes Back to the app. On the personalized page it asks
     * before finishing, with No focused by default; on the local initASAS page it finishes at
     * once; elsewhere it goes back in web history and stops sound and recording.
     */
    @Override
    public void
    appBack() {
        final Context activity = this;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.i("appBack", "fallback Back event to activity" );
                String url = web_view.getUrl();
                if (url != null && url.contains("PersonalizedPage")) {
                    Log.i("appBack", "ask before exit" );
                    new AlertDialog.Builder(activity)
                            .setMessage(getString(R.string.should_exit_app))
                            .setCancelable(false)
                            .setPositiveButton(getString(R.string.label_yes), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    //Stop the activity
                                    finish();
                                }
                            })
                            .setNegativeButton(R.string.label_no, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                }
                            })
                            .show().getButton(AlertDialog.BUTTON_NEGATIVE).requestFocus();
                }

                else if (url.contains("initASAS")) {
                    finish();
                }
                else {
                    web_view.goBack();
                    stopAudio();
                }
            }
        });
    }

    /**
     * Colours the status and navigation bars from statusBar and naviBar in the URL-decoded JSON.
     * If parsing fails part way, fields read before the failure are kept and the rest keep the
     * defaults above. Color.parseColor accepts forms such as #RRGGBB or #AARRGGBB and throws
     * IllegalArgumentException for other text.
     */
    @Override
    public void
    setViewBarColor(String arg) {
        Log.d("MyETJavaScriptInterface", "setViewBarColor: " + arg);

        String statusBar = "#ff0000";
        String naviBar = "#00ff00";
        try
        {
            JSONObject   jsonObjArg;
            jsonObjArg = new JSONObject(URLDecoder.decode(arg,"UTF-8"));

            statusBar = jsonObjArg.getString("statusBar");
            naviBar = jsonObjArg.getString("naviBar");

        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
        catch (UnsupportedEncodingException e)
        {
            e.printStackTrace();
        }

        final int sColor = Color.parseColor(statusBar);
        final int nColor = Color.parseColor(naviBar);

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Window window = FullscreenActivity.this.getWindow();

                // draw system bar backgrounds
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

                // finally change the color
                window.setStatusBarColor(sColor);
                window.setNavigationBarColor(nColor);
            }
        });
    }

    /**
     * Only the do_not_disturb target does anything: it opens the top-level system Settings screen
     * through activityResultLauncher. Any other or unparsable target is ignored.
     */
    @Override
    public void
    openSettings(String arg) {
        Log.d("MyETJavaScriptInterface", "openSettings: " + arg);
        String target = "";
        try
        {
            JSONObject   jsonObjArg;
            jsonObjArg = new JSONObject(URLDecoder.decode(arg,"UTF-8"));
            Log.d("MyETJavaScriptInterface", "openSettings: " + jsonObjArg.toString());

            target = jsonObjArg.getString("target");
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
        catch (UnsupportedEncodingException e)
        {
            e.printStackTrace();
        }

        if (target.equals("do_not_disturb")) {
            Intent intent = new Intent(Settings.ACTION_SETTINGS);
            activityResultLauncher.launch(intent);
        }
    }



    /**
     * Saves the return URL with commit(), which writes synchronously, so submitWXUserInfo can read
     * it when the result comes back, then starts WXEntryActivity for result with code 31234. The
     * start happens only when the intent resolves to that class in the expected package and has no
     * URI grant flags.
     */
    private void gotoWeChatLogin(String returnUrl) {
        SharedPreferences.Editor mSharedPreferencesEditor = this.getSharedPreferences(MYET_SHARED_PREF_NAME, Context.MODE_PRIVATE).edit();
        mSharedPreferencesEditor.putString(MYET_SHARED_PREF_RETURN_URL, returnUrl);

        //Commit
        mSharedPreferencesEditor.commit();
        Intent intent = new Intent(this, WXEntryActivity.class);
        ComponentName cmpName = intent.resolveActivity(getPackageManager());
        Log.i("gotoWeChatLogin", "cmpName package = " + cmpName.getPackageName() + ", cmpName class = " + cmpName.getClassName() );

        if (cmpName.getPackageName().equals("com.briterex.myet2") && cmpName.getClassName().equals("com.briterex.myet2.wxapi.WXEntryActivity") ) {

            int flags = intent.getFlags();
            boolean dangerousFlag = ((flags & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0 || (flags & Intent.FLAG_GRANT_WRITE_URI_PERMISSION) != 0);
            if (!dangerousFlag) {
                final int REQUEST_CODE_WEIXIN = 31234;
                try {
                    startActivityForResult(intent, REQUEST_CODE_WEIXIN, null);
                } catch (ActivityNotFoundException e) {
                    Log.e("gotoWeChatLogin", "oh bad: " + e.toString());
                }
            }
        }
    }

    /**
     * Loads the saved return URL with the login outcome appended. With no stored openid it appends
     * status=C; otherwise oid, uid and the UTF-8 URL-encoded nickname, so return URL R with openid
     * o, unionid u and nickname n gives R&oid=o&uid=u&name=n. Only & separators are added, so R
     * needs its own query string.
     */
    private void submitWXUserInfo() {
        SharedPreferences sharedPreferences = this.getSharedPreferences(MYET_SHARED_PREF_NAME, Context.MODE_PRIVATE);
        String returnUrl = sharedPreferences.getString(MYET_SHARED_PREF_RETURN_URL, "");
        final String openId = sharedPreferences.getString("wx_openid", "");
        String wxNickName = sharedPreferences.getString("wx_nickname", "");
        String wxSex = sharedPreferences.getString("wx_sex", "");
        String wxUnionId = sharedPreferences.getString("wx_unionid", "");
        String encodedNickName = "";
        try {
            encodedNickName = URLEncoder.encode(wxNickName,"utf-8");
        } catch (UnsupportedEncodingException e) {
            Log.e("submitWXUserInfo", "UnsupportedEncodingException" );
        }

        final String submitWXUserInfoUrl;
        if (openId.equals("")) {
            submitWXUserInfoUrl = returnUrl + "&status=C";
        }
        else {
            submitWXUserInfoUrl = returnUrl + "&oid=" + openId + "&uid=" + wxUnionId + "&name=" + encodedNickName;
        }

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.i("submitWXUserInfo", submitWXUserInfoUrl );
                web_view.loadUrl(submitWXUserInfoUrl);
            }
        });
    }
    /**
     * Hides the audio source panel in release builds. In other builds the panel's radio group
     * stores the chosen MediaRecorder audio source under audio_source in the audio_source
     * preferences, and the switch button shows or hides the group.
     */
    private void setupAudioSourceSelector() {
        final LinearLayout controlRadioGrp = this.findViewById(R.id.ll_debug_audio_source_setting);

        if (BuildSetting.isRelease) {
            controlRadioGrp.setVisibility(View.GONE);
        } else {
            controlRadioGrp.setVisibility(View.VISIBLE);
            final Button controlRadioGrpSwitch = this.findViewById(R.id.b_debug_audio_source_switch);
            controlRadioGrpSwitch.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    FrameLayout radioGroup = findViewById(R.id.fl_audio_source_radio_group);
                    if (radioGroup.getVisibility() == View.VISIBLE) {
                        radioGroup.setVisibility(View.INVISIBLE);
                    }
                    else {
                        radioGroup.setVisibility(View.VISIBLE);
                    }
                }
            });

            final RadioGroup radioGroup = this.findViewById(R.id.rg_audio_selector);

            SharedPreferences audioSourceSelector = getSharedPreferences("audio_source", MODE_PRIVATE);
            // Stored values are MediaRecorder.AudioSource constants 0 to 9, mapped back to radio
            // buttons here. 5 (CAMCORDER) has no body because the initial value already selects
            // the camcorder button, and an unknown value also leaves it selected.
            int activeAudioSource = audioSourceSelector.getInt("audio_source", 0);

            int activeSelectorID = R.id.rb_a_s_camcorder;
            switch (activeAudioSource) {
                case 0:
                    activeSelectorID = R.id.rb_a_s_default;
                    break;
                case 1:
                    activeSelectorID = R.id.rb_a_s_mic;
                    break;
                case 2:
                    activeSelectorID = R.id.rb_a_s_voice_uplink;
                    break;
                case 3:
                    activeSelectorID = R.id.rb_a_s_voice_downlink;
                    break;
                case 4:
                    activeSelectorID = R.id.rb_a_s_voice_call;
                    break;
                case 5:
                    break;
                case 6:
                    activeSelectorID = R.id.rb_a_s_voice_recognition;
                    break;
                case 7:
                    activeSelectorID = R.id.rb_a_s_voice_communication;
                    break;
                case 8:
                    activeSelectorID = R.id.rb_a_s_remote_submix;
                    break;
                case 9:
                    activeSelectorID = R.id.rb_a_s_unprocessed;
                    break;
            }

            radioGroup.check(activeSelectorID);
            radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup group, int checkedId) {
                    SharedPreferences audioSourceSelector = getSharedPreferences("audio_source", MODE_PRIVATE);
                    int activeAudioSource = audioSourceSelector.getInt("audio_source", 0);

                    // An unrecognised checked id keeps the stored value; commit() writes the new
                    // value synchronously.
                    int newAudioSource = activeAudioSource;
                    switch (checkedId) {
                        case R.id.rb_a_s_default:
                            newAudioSource = MediaRecorder.AudioSource.DEFAULT;
                            break;
                        case R.id.rb_a_s_mic:
                            newAudioSource = MediaRecorder.AudioSource.MIC;
                            break;
                        case R.id.rb_a_s_voice_uplink:
                            newAudioSource = MediaRecorder.AudioSource.VOICE_UPLINK;
                            break;
                        case R.id.rb_a_s_voice_downlink:
                            newAudioSource = MediaRecorder.AudioSource.VOICE_DOWNLINK;
                            break;
                        case R.id.rb_a_s_voice_call:
                            newAudioSource = MediaRecorder.AudioSource.VOICE_CALL;
                            break;
                        case R.id.rb_a_s_camcorder:
                            newAudioSource = MediaRecorder.AudioSource.CAMCORDER;
                            break;
                        case R.id.rb_a_s_voice_recognition:
                            newAudioSource = MediaRecorder.AudioSource.VOICE_RECOGNITION;
                            break;
                        case R.id.rb_a_s_voice_communication:
                            newAudioSource = MediaRecorder.AudioSource.VOICE_COMMUNICATION;
                            break;
                        case R.id.rb_a_s_remote_submix:
                            newAudioSource = MediaRecorder.AudioSource.REMOTE_SUBMIX;
                            break;
                        case R.id.rb_a_s_unprocessed:
                            newAudioSource = MediaRecorder.AudioSource.UNPROCESSED;
                            break;
                    }

                    SharedPreferences.Editor editor = audioSourceSelector.edit();
                    editor.putInt("audio_source", newAudioSource);
                    editor.commit();
                }
            });

            // restore UI
            controlRadioGrp.setVisibility(View.INVISIBLE);
            this.findViewById(R.id.fl_audio_source_radio_group).setVisibility(View.INVISIBLE);
        }

    }


    /**
     * Same upload as uploadWavFiles but returns an XML-like result instead of calling the page: no
     * failures gives the UPLOAD_STUDENT_AUDIO_OK element, otherwise UPLOAD_STUDENT_AUDIO_FAIL with
     * IdxArray, e.g. IdxArray='3,5'. It blocks the calling thread for the whole upload.
     */
    @Override
    public String
    UploadStudentAudioSocket(String strServerUrl,
                   String strAccId,
                   String strWavIdx) {
        String strUploadResult = uploadStudentAudioPost(strServerUrl, strAccId, strWavIdx);

        if (strUploadResult.length() == 0) {
            return "<FlashGame APReturn='UPLOAD_STUDENT_AUDIO_OK' />";
        }
        else {
            String failedList = " IdxArray='" + strUploadResult + "'";
            String str = "<FlashGame APReturn='UPLOAD_STUDENT_AUDIO_FAIL'" + failedList+ "/>";
            return str;
        }
    }
    /**
     * Counts any result other than PERMISSION_DENIED as granted and never shows a prompt.
     */
    @Override
    public boolean
    hasRecordAudioPermission() {
        int permissionResult = ActivityCompat.checkSelfPermission(this,Manifest.permission.RECORD_AUDIO);
        return permissionResult != PackageManager.PERMISSION_DENIED;
    }

    /**
     * Unlike hasRecordAudioPermission, this may show the system prompt and returns false while the
     * request is pending.
     */
    @Override
    public boolean
    checkRecordAudioPermission() {
        return checkRecordingPermission();
    }

    /**
     * Returns true for either argument value, without checking or requesting anything.
     */
    boolean checkStoragePermission(boolean bWantPermission) {
        return true;
    }

    /**
     * Uses the cached result of the storage permission dialog, and otherwise
     * checkStoragePermission(true), which returns true.
     */
    @Override
    public boolean checkReadWriteStoragePermission() {
        boolean allPermissionOk = mHasPermissionOfStorage;
        if (!allPermissionOk)
        {
            allPermissionOk = checkStoragePermission(true);
        }
        return allPermissionOk;
    }

    /**
     * Delivers a protocol result to the page's MyETProtocolRtn on the main thread;
     * JSONObject.quote turns res into a JS string literal with quotes and backslashes escaped.
     * Returns 0 at once, before the script runs.
     */
    @Override
    public int
    myetProtocolCallback(final String res)
    {
        new Handler(getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                String jsCmd = "MyETProtocolRtn(" + JSONObject.quote(res) + ")";
                web_view.evaluateJavascript(jsCmd, null);
            }
        });
        return 0;
    }

    /**
     * Sends a form POST on a new thread without waiting: the response code is only logged, and the
     * connection is closed in finally, also after failures. postData is sent as-is under the
     * form-urlencoded content type.
     */
    void stringPostRequest(final String reqUrl, final String postData) {

        Thread thread = new Thread() {
            @Override public void run() {
                HttpURLConnection urlConnection = null; // urlConnection
                try {
                    Log.i("stringPostRequest", "reqUrl = " + reqUrl );
                    URL url = new URL(reqUrl);
                    urlConnection = (HttpURLConnection) url.openConnection(); // open connection
                    urlConnection.setDoOutput(true);
                    urlConnection.setRequestMethod("POST");
                    urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                    // The fixed length is the char count, and writeBytes writes one byte per char,
                    // so the declared and written sizes agree.
                    urlConnection.setFixedLengthStreamingMode(postData.length());

                    DataOutputStream wr = new DataOutputStream(urlConnection.getOutputStream());
                    wr.writeBytes(postData);
                    wr.flush();
                    wr.close();

                    int responseCode = urlConnection.getResponseCode();
                    Log.i("stringPostRequest", "\nSending 'POST' request to URL : " + url);
                    Log.i("stringPostRequest", "Response Code : " + responseCode);

                } catch (MalformedURLException e) {
                    Log.i("stringPostRequest", "MalformedURLException");
                } catch (IOException e) {
                    Log.i("stringPostRequest", "IOException");
                } finally {
                    if (urlConnection != null) {
                        urlConnection.disconnect();
                    }
                }
            }
        };

        thread.start();
    }

    /**
     * Posts an error report for the current page. It is built on the UI thread because it reads
     * the web view's URL and user agent: the report holds the user agent, app name with version,
     * page URL and an object with Code, an optional OwvUrl and Desc. It is sent as
     * ErrorData=<json> over https to a fixed path on the host from baseUri.
     */
    @Override
    public void
    reportError(String errCode, String errOwvUrl, String errDesc) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String app_version_name = "";
                try {
                    PackageInfo pInfo = getPackageManager().getPackageInfo(
                            getPackageName(), 0);
                    app_version_name = pInfo.versionName;
                } catch (PackageManager.NameNotFoundException e) {
                    Log.d("MyETView", "getPackageInfo: NameNotFoundException");
                }

                String appName = getString(R.string.app_name) + " v" + app_version_name;
                String url = web_view.getUrl();
                // Escaping & keeps the page URL's query separators from splitting the ErrorData
                // form field.
                url = url.replace("&", "%26");

                JSONObject single_obj = new JSONObject();


                try {
                    single_obj.put("Code", errCode);
                    if (errOwvUrl.length()>0) {
                        single_obj.put("OwvUrl", errOwvUrl);
                    }
                    single_obj.put("Desc", errDesc);
                } catch (JSONException e) {
                    Log.e("ErrorCode", "ErrorObject JSONException");
                }

                JSONArray jsonArray = new JSONArray();
                jsonArray.put(single_obj);

                JSONObject reportObj = new JSONObject();

                try {
                    reportObj.put("UA", web_view.getSettings().getUserAgentString());
                    reportObj.put("Version", appName);
                    reportObj.put("Url", url);
                    reportObj.put("ErrData", single_obj);
                } catch (JSONException e) {
                    Log.e("ErrorCode", "reportObj JSONException");
                    reportObj = null;
                }

                //Prepare post data of the report
                String postData = "ErrorData=" + reportObj.toString();
                Log.i("ErrorCode", "reportContent = " + postData);

                //Generate the url of the report api
                String reportUrl = null;
                try {
                    URL url2 = new URL(baseUri());

                    reportUrl = "https://" + url2.getHost() + "/Elizawebservice/AppErrHandler.asmx/ReportError";
                    Log.i("ErrorCode", "requestUrl = " + reportUrl);
                }
                catch (MalformedURLException e) {
                    Log.e("ErrorCode", "URL Malformed exception");
                }
                if (reportUrl != null && reportObj != null) {
                    stringPostRequest(reportUrl, postData);
                }
            };
        });
    }



    /**
     * Goes back in web history on the UI thread, without stopping audio.
     */
    @Override
    public void
    webviewGoBack() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                web_view.goBack();
            }
        });
    }


    // ModelManager callback
    @Override
    synchronized public void
    ModelFileUpdateResult(ModelManager.ModelManagerResultCode resCode)
    {
        // Any result code, success or not, marks the model step done, so start-up goes on even
        // when the update failed.
        Log.i("ModelFileUPdateResult", "resCode = " + resCode );
        setInitCheckAndInit(INIT_COMPLETE_MODELUPDATE);
    }


    // purchase result
    @Override
    public void OnPurchaseCompleted(final String orderId, final String signature, final String originalJson) {
        // Webivew need to handle
        new Handler(getMainLooper()).post(new Runnable() {
            // Forwards the completed purchase to the page's IAP_GoogleXactionHandler on the main
            // thread, each argument quoted as a JS string.
            @Override
            public void run() {
                Log.i("OnPurchaseCompleted", "orderId = " + orderId + ", signature = " + signature + ", origJson = " + originalJson );
                web_view.evaluateJavascript( "IAP_GoogleXactionHandler(" + JSONObject.quote(orderId) + ", " + JSONObject.quote(signature) + "," + JSONObject.quote(originalJson) + ")", null);
            }
        });
    }

    /**
     * Nothing is sent to the page when a purchase is aborted.
     */
    @Override
    public void OnPurchaseAborted() {

    }

    /**
     * Unlike webviewGoBack, stops sound and recording, then sends a synthetic Back key-down
     * through onKeyDown, so the page's App_Back decides what happens.
     */
    public void WebviewGoBack() {
        new Handler(Looper.getMainLooper()).post(new Runnable(){
            @Override
            public void run() {
                stopAudio();
                onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN,KeyEvent.KEYCODE_BACK));
            }
        });
    }
    /**
     * Clears the application's current activity only when it still points at this instance, so a
     * newer activity that set itself in its own onResume stays current.
     */
    private void clearReferences(){
        if (this.equals(mMyETApp.getCurrentActivity()))
            mMyETApp.setCurrentActivity(null);
    }
}
