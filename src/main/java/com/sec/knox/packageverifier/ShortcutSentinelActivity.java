/*
 * Acts as a short-lived launcher: it reads a nested launch intent from its starting intent's
 * extras and either sends a pending intent or starts an activity, delaying the start while the
 * current user's persona is locked. processIntent runs from onCreate, unless the activity is being
 * recreated, and from onNewIntent. A successful launch sets mIsFirstResume, so the next
 * handleResume posts a 3000 ms check that finishes the activity if it is still the top activity.
 * Later resumes finish it at once, except within 500 ms of that first resume. A PersonaObserver,
 * registered in onCreate and dropped in onDestroy, finishes it when the persona goes from LOCKED
 * to ACTIVE while a delayed launch is pending.
 */
package com.sec.knox.packageverifier;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.AbstractPersonaObserver;
import android.content.pm.ActivityInfo;
import android.content.pm.PersonaState;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.PersonaManager;
import android.os.SystemProperties;
import android.os.UserHandle;
import android.util.Log;
import android.view.KeyEvent;

public class ShortcutSentinelActivity extends Activity {

    /**
     * Cached value of the ro.build.characteristics property, shared by all instances; it is read
     * on the first isTablet call that finds it null or empty and reused after that.
     */
    public static String mDeviceType;
    
    /**
     * Self reference set in onCreate; the runnables and the observer use it to reach system
     * services and this activity's component name.
     */
    ShortcutSentinelActivity mActivity;
    /**
     * Check posted 3000 ms after a first resume. While it and exceptionHandler are both non-null,
     * a check counts as outstanding; removeTimerCallback clears both.
     */
    Runnable exceptionRunnable;
    Handler exceptionHandler;

    /**
     * Set after a pending intent is sent or a launch is started or scheduled, so the next
     * handleResume takes the first-resume branch instead of finishing.
     */
    private boolean mIsFirstResume = false;
    /**
     * Wall-clock time of the last first resume. It stays 0 until then, so a later resume with no
     * first resume before it falls far outside the 500 ms window.
     */
    long mFirstResumeTime = 0;

    PersonaManager pm;

    /**
     * True only while a launch is waiting for the persona to unlock, which lets onStateChange
     * finish the activity on unlock; it is reset each time an intent is processed.
     */
    private boolean isApplicationLaunching = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d("ShortcutSentinelActivity", " sentinel oncreate");
        // Persona service that processIntent and handleResume use to read the current user's
        // state, so it must be set before processIntent runs below.
        pm = (PersonaManager)this.getSystemService("persona");

        mActivity = this;
        if (!isTablet(mActivity.getBaseContext())) {
            Log.d("ShortcutSentinelActivity", " request portrait only");
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }        
        // The observer watches the same user whose lock state is checked before launching.
        registerPersonaObserver(UserHandle.myUserId());

        // On recreation, onSaveInstanceState has stored keyRestore, so the original intent is not
        // processed again and the launch is not repeated.
        boolean isRestored = false;
        if (savedInstanceState != null) {
            isRestored = savedInstanceState.getBoolean("keyRestore", false);
        }
        isApplicationLaunching = false;
        if (!isRestored) {
            Log.d("ShortcutSentinelActivity", "to process intent from oncreate");
            processIntent();

        }
    }
    
    /**
     * Returns whether the characteristics property contains "tablet"; for example
     * "tablet,nosdcard" gives true. Phones get portrait-only orientation in onCreate.
     */
    public static boolean isTablet(Context context) {

        boolean ret = false;

        if (mDeviceType != null && mDeviceType.length() > 0) {
            ret = mDeviceType.contains("tablet");
        } else {
            mDeviceType = SystemProperties.get("ro.build.characteristics");
            ret = mDeviceType != null && mDeviceType
                    .contains("tablet");
        }
        return ret;
    }

    /**
     * Resolves the intent through the package manager. It accepts the intent only if it maps to an
     * activity that is exported or belongs to this package, and rejects it when nothing resolves.
     */
    private boolean isLaunchableActivity(Intent launchIntent) {
        ActivityInfo info = launchIntent.resolveActivityInfo(getPackageManager(), 0);
        return info != null
                && (info.exported || getPackageName().equals(info.packageName));
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Replacing the stored intent matters because processIntent reads getIntent; without this
        // it would process the intent that created the activity again.
        setIntent(intent);
        Log.d("ShortcutSentinelActivity", "process intent from onnewIntent ");
        isApplicationLaunching = false;
        processIntent();
    }

    /**
     * The flag saved here tells onCreate that the activity is being recreated and must not launch
     * again.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        Log.d("ShortcutSentinelActivity",
                "sentinel being killed");
        try {
            outState.putBoolean("keyRestore", true);
            super.onSaveInstanceState(outState);
        } catch (Exception e) {
        }
    }

    /**
     * Dispatches on the nested launchIntent extra: the action launchContentIntent sends the
     * PendingIntent held in its extras, and any other action starts the intent itself as an
     * activity. When extras, the launch intent or the pending intent are missing, it only logs,
     * and mIsFirstResume is left unchanged for the next resume.
     */
    private void processIntent() {
        final Intent intent = getIntent();
        Log.d("ShortcutSentinelActivity", " process intent " + intent);
        Bundle extras = intent.getExtras();
        if (extras != null) {
            final Intent launchIntent = extras
                    .getParcelable("launchIntent");
            if (launchIntent != null) {

                if ("launchContentIntent".equals(launchIntent
                        .getAction())) {
                    Log.d("ShortcutSentinelActivity",
                            "launch pending content intent");
                    Bundle contentExtras = launchIntent.getExtras();
                    if (contentExtras != null) {
                        PendingIntent pendingIntent = contentExtras
                                .getParcelable("pendingIntent");
                        if (pendingIntent != null) {
                            try {
                                Log.d("ShortcutSentinelActivity",
                                        "sending pending intent in sentinel "
                                                + pendingIntent);
                                // The window is shown before sending. mIsFirstResume is set only
                                // if send does not throw, so a cancelled intent leaves the next
                                // resume handled as a later resume.
                                setVisible(true);
                                pendingIntent.send();
                                mIsFirstResume = true;
                            } catch (PendingIntent.CanceledException e) {
                                Log.e("ShortcutSentinelActivity",
                                        " got canceled in sentinel activity", e);
                            }

                            Intent notificationInfoIntent = contentExtras
                                    .getParcelable("intent");
                            if (notificationInfoIntent != null) {
                                Bundle bundle = notificationInfoIntent
                                        .getExtras();
                                if (bundle != null) {
                                    String sbnPackage = bundle
                                            .getString("sbnPackage");
                                    String sbnTag = bundle
                                            .getString("sbnTag");
                                    int sbnId = bundle
                                            .getInt("sbnId");

                                }
                            }
                        } else {
                            Log.w("ShortcutSentinelActivity",
                                    "no pending intent in the bundle to be sent");
                        }

                    } else {
                        Log.w("ShortcutSentinelActivity",
                                "pending intent has no extras");
                    }
                } else {

                Log.d("ShortcutSentinelActivity",
                        " launch shortcut app from sentinel " + launchIntent);
                // Other actions must pass the exported-or-own-package check; a rejected intent
                // returns before mIsFirstResume is set.
                if (!isLaunchableActivity(launchIntent)) {
                    Log.w("ShortcutSentinelActivity",
                            "launch intent does not target an exported activity");
                    return;
                }
                // Clears the URI read and write grant bits so the started activity receives no URI
                // grants through this call; for example, flags 0x10000003 become 0x10000000.
                launchIntent.setFlags(launchIntent.getFlags()
                        & ~(Intent.FLAG_GRANT_READ_URI_PERMISSION
                                | Intent.FLAG_GRANT_WRITE_URI_PERMISSION));
                final int curUserId = UserHandle.myUserId();
                       
									// If the current user's persona is not locked, the target
									// starts immediately.
									if (!pm.getStateManager(curUserId).inState(PersonaState.LOCKED)) {
										setVisible(true);
										startActivity(launchIntent);

									} else {
										ComponentName cName = launchIntent
												.getComponent();
										// A target in the com.sec.knox.containeragent2 package
										// starts even while locked; any other target waits for the
										// unlock.
										if (cName != null
												&& "com.sec.knox.containeragent2"
														.compareTo(cName
																.getPackageName()) == 0) {
											setVisible(true);
											startActivity(launchIntent);
										} else {
                                            // Marks the wait so the observer can finish this
                                            // activity on the LOCKED to ACTIVE transition.
                                            isApplicationLaunching = true;
											// wait for the container to unlock before launching
											new AsyncTask<Void, Integer, Void>() {

												@Override
												protected Void doInBackground(
														Void... params) {

													try {
														// After one second the launch happens only if this
														// activity's user is the foreground user.
														// runOnUiThread is needed because doInBackground
														// runs on a worker thread.
														Thread.sleep(1000);
														if (ActivityManager
																.getCurrentUser() == curUserId) {
															runOnUiThread(new Runnable() {
																@Override
																public void run() {
																	setVisible(true);
																	startActivity(launchIntent);
																}
															});
														}
													} catch (InterruptedException e) {
														e.printStackTrace();
													}

													return null;
												}
											}.execute();
										}
									}
										// Set on every path that passed the launchable check,
										// including the delayed one, so the next resume arms the
										// check instead of finishing.
										mIsFirstResume = true;
                }
            } else {
                Log.w("ShortcutSentinelActivity",
                        " bundle doesn't contain launch intent");
            }
        } else {
            Log.w("ShortcutSentinelActivity",
                    "sentinel got an intent without extras");
        }
    }


    @Override
    public void onResume() {
        Log.d("ShortcutSentinelActivity",
                " on resume in sentinel");
        super.onResume();
        handleResume();
    }

    /**
     * Back finishes the activity and returns false, which reports the key as not handled; every
     * other key goes to the default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean ret = true;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            switchToNormalMode();
            ret = false;
        } else {
            ret = super.onKeyDown(keyCode, event);
        }

        return ret;
    }
    
    /**
     * Cancels an outstanding check and nulls both fields, so the next non-first resume may arm a
     * new check or finish.
     */
    private void removeTimerCallback() {
        if (exceptionHandler != null && exceptionRunnable != null) {
            Log.d("ShortcutSentinelActivity", "onPause: remove excaption handler callback");
            exceptionHandler.removeCallbacks(exceptionRunnable);
            exceptionHandler = null;
            exceptionRunnable = null;
        }
    }

    @Override
    public void onPause(){
        Log.d("ShortcutSentinelActivity", "onPause");
        // Because pausing cancels the check, it fires only if the activity stays resumed for the
        // full 3000 ms.
        removeTimerCallback();
        super.onPause();
    }
    
    private void exit () {
        Log.d("ShortcutSentinelActivity", "finish in sentinel");
        this.finish();

    }
    	/**
    	 * On the first resume after a launch, clears the flag, records the time and posts the
    	 * check. On later resumes while the persona is unlocked: an outstanding check means
    	 * nothing happens, under 500 ms since the first resume arms a new check, and anything
    	 * longer finishes. For example, with a first resume at t=10000, a resume at 10300 re-arms
    	 * and a resume at 11000 finishes. While locked, later resumes do nothing.
    	 */
    	private void handleResume () {
    		if (!mIsFirstResume) {
    			Log.d("ShortcutSentinelActivity",
    					"handleResume State:"
    							+ String.valueOf(pm.getStateManager(
    									UserHandle.myUserId()).getState()));
    			if (!pm.getStateManager(UserHandle.myUserId()).inState(
    					PersonaState.LOCKED)) {
    				if (exceptionHandler != null && exceptionRunnable != null) {
    					Log.d("ShortcutSentinelActivity", "skip switch To persona");
    				}else {
    					long curTime = System.currentTimeMillis();

                        if((curTime - mFirstResumeTime) < 500) {                        	
                            Log.d("ShortcutSentinelActivity", "skip switch To persona");
                            
                            // Reads the top activity of the top running task and finishes only if
                            // its class is this activity's class, meaning the launched app never
                            // came to the front.
                            exceptionRunnable = new Runnable() {        
                                @Override
                                public void run() {
                                    ActivityManager am = (ActivityManager) mActivity.getSystemService(Context.ACTIVITY_SERVICE);
                                    ActivityManager.RunningTaskInfo taskInfo = am.getRunningTasks(1).get(0);                           
                                    ComponentName componentName = taskInfo.topActivity;
                                    Log.i("exception handling", "application launching failed:" + componentName.getClassName());
                                
                                    if(componentName.getClassName().compareTo(mActivity.getComponentName().getClassName()) == 0) {
                                        switchToNormalMode();
                                    }
                                    }
                            };
                            exceptionHandler = new Handler();
                            exceptionHandler.postDelayed(exceptionRunnable, 3000);
                        } else {
                            Log.d("ShortcutSentinelActivity", "switching back to main user from resuming");
                            switchToNormalMode();
                        }
                    }
                }
            } else {
                Log.d("ShortcutSentinelActivity", "first resume");
                mIsFirstResume = false;
                mFirstResumeTime = System.currentTimeMillis();

                // Same check as the re-armed one above: after 3000 ms, the activity finishes only
                // if it is still on top.
                exceptionRunnable = new Runnable() {        
                    @Override
                    public void run() {
                            ActivityManager am = (ActivityManager) mActivity.getSystemService(Context.ACTIVITY_SERVICE);
                            ActivityManager.RunningTaskInfo taskInfo = am.getRunningTasks(1).get(0);                           
                            ComponentName componentName = taskInfo.topActivity;
                            Log.i("exception handling", "application launching failed:" + componentName.getClassName());
                            
                            if(componentName.getClassName().compareTo(mActivity.getComponentName().getClassName()) == 0) {
                                switchToNormalMode();
                            }
                    }
                };

                exceptionHandler = new Handler();
                exceptionHandler.postDelayed(exceptionRunnable, 3000);
            }
    	}

    private void switchToNormalMode () {
        this.exit();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Drops the observer registered in onCreate.
        unregisterPersonaObserver(UserHandle.myUserId());
    }
    PersonaObserver observer;
    private void registerPersonaObserver(int userid) {
        // Creates the observer at most once per instance; the flags value 1 is passed through to
        // AbstractPersonaObserver unchanged.
        if (observer == null) {
            observer = new PersonaObserver(this, userid, 1);
        }
    }
    private void unregisterPersonaObserver(int userid) {
        if (observer != null) {
            observer.unregisterPersonaObserver();
            observer = null;
        }
    }
    
        /**
         * Acts only on a LOCKED to ACTIVE change: it finishes the activity if the activity is
         * still on top and a delayed launch is pending. The other callbacks only log or do
         * nothing.
         */
        private class PersonaObserver extends AbstractPersonaObserver {
            public PersonaObserver (Context context, int containerId, int flags) {
                super(context, containerId, flags);
            }

            @Override
			public void onSessionExpired() {
				
			}

			@Override
            public void onStateChange(PersonaState state, PersonaState oldState) {
                Log.i("onStateChange111", "state:" + state+",oldStae"+oldState);
                if(state.equals(PersonaState.ACTIVE)){
                	if(oldState.equals(PersonaState.LOCKED)){
                		 ActivityManager am = (ActivityManager) mActivity.getSystemService(Context.ACTIVITY_SERVICE);
                		 ActivityManager.RunningTaskInfo taskInfo = am.getRunningTasks(1).get(0);                           
                         ComponentName componentName = taskInfo.topActivity;
                         Log.i("onStateChange111", "componentInfo.getClassName():"+componentName.getClassName());
                        	 if(componentName.getClassName().compareTo(mActivity.getComponentName().getClassName()) == 0 && isApplicationLaunching) {
                                 switchToNormalMode();
                             }
                	}
                }
            }	
			
            
			@Override
			public void onKeyGuardStateChanged(boolean state) {
				Log.i("onKeyGuardStateChanged", "state:" + state);

				
			}
    };	


    
}
