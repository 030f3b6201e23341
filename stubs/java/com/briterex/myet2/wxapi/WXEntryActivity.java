/*
 * Stand-in for the WeChat sign-in entry activity (the one the WeChat SDK calls back, which would sign the
 * learner in with WeChat and leave wx_openid, wx_nickname, wx_sex, wx_unionid in the app's prefs).
 * WeChat sign-in can't be had here, so this plain activity ends every login as cancelled:
 * FullscreenActivity.onActivityResult (request 31234) then calls submitWXUserInfo, which loads
 * ReturnUrl + "&status=C".
 */
package com.briterex.myet2.wxapi;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

public class WXEntryActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("WXEntryActivity", "WeChat sign-in not available: cancelled");
        setResult(RESULT_CANCELED);
        finish();
    }
}
