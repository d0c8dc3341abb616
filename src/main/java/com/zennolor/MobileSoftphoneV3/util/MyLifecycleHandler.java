/*
 * Counts resumed activities and live CallActivity instances across the app, and uses these counts
 * to call resumeRegister, pauseRegister and reSettingVideo. setMyApp must be called before any
 * callback arrives, because every counting callback logs through myApp. isForeground and
 * existCallActivity let other code read the two counts.
 */
package com.zennolor.MobileSoftphoneV3.util;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.zennolor.MobileSoftphoneV3.CallActivity;
import com.zennolor.MobileSoftphoneV3.MainActivity;
import com.zennolor.MobileSoftphoneV3.MyApplication;

public class MyLifecycleHandler implements Application.ActivityLifecycleCallbacks {
    private MyApplication myApp;

    private boolean isForeground=false;
    private int numForeground=0;
    private int numCallActivity=0;

    /* ActivityLifecycleCallbacksより呼び出されるメソッド */
    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        if(activity instanceof MainActivity) {
        } else if(activity instanceof CallActivity) {
            numCallActivity++;
            myApp.debugLog(20, "ActivityLifecycleCallbacks.onActivityCreated(num of CallActivity=" + numCallActivity + ")");
        }
    }
    @Override
    public void onActivityStarted(Activity activity) {}
    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}

    @Override
    public void onActivityDestroyed(Activity activity) {
        if(activity instanceof MainActivity) {
        } else if(activity instanceof CallActivity) {
            numCallActivity--;
            myApp.debugLog(20, "ActivityLifecycleCallbacks.onActivityDestroyed(num of CallActivity=" + numCallActivity + ")");
            // When one of several CallActivity instances is destroyed, for example 2 open and one
            // destroyed leaving 1, reSettingVideo is called on the instance being destroyed.
            if(numCallActivity>0){
                ((CallActivity)activity).reSettingVideo();
            }
        }
    }
    @Override
    public void onActivityResumed(Activity activity) {
        numForeground++;
        myApp.debugLog(20, "ActivityLifecycleCallbacks.onActivityResumed(" + numForeground + ")");
        // A count that was not negative is at least 1 after the increment, so resumeRegister runs
        // on every resume.
        if (numForeground > 0) {
            myApp.resumeRegister();
        }
    }
    @Override
    public void onActivityPaused(Activity activity) {
        numForeground--;
        myApp.debugLog(20, "ActivityLifecycleCallbacks.onActivityPaused(" + numForeground + ")");
        // Android pauses the old activity before resuming the new one, so switching screens takes
        // the count from 1 to 0, calling pauseRegister, then back to 1, calling resumeRegister.
        if (numForeground < 1) {
            myApp.pauseRegister();
        }
    }
    @Override
    public void onActivityStopped(Activity activity) {}

    public void setMyApp(MyApplication app) {
        myApp = app;
    }
    public boolean isForeground(){
        if(numForeground>0){
            myApp.debugLog(20, "ActivityLifecycleCallbacks.isForeground = " + numForeground);
            return (true);
        }
        return (false);
    }
    public int existCallActivity(){
        myApp.debugLog(20, "ActivityLifecycleCallbacks.numCallActivity = " + numCallActivity);
        return(numCallActivity);
    }
}
