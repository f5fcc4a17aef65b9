package com.mivorio.dev137436.app214243;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * Runs a caller's action around an interstitial: immediately when nothing can show, otherwise
 * after the ad fails or closes.
 */
public abstract class InterstitialHelperBase {
    
    public static class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                if ("com.mivorio.dev137436.app214243.broadcast.STATE_CHANGED".equals(intent.getAction()))
                {
                    String stateName = intent.getStringExtra("com.mivorio.dev137436.app214243.extra.STATE");
                    // valueOf throws if the state extra is missing or is not a PlaybackState name.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                    switch (state) {
                        case Paused:
                            // Only the first pause after awaitingItem is set records the item.
                            if (awaitingItem) {
                                pendingItem = intent.getParcelableExtra("com.mivorio.dev137436.app214243.extra.CURRENT_ITEM");
                                awaitingItem = false;
                            }
                            break;
                    }
                }
            }
        }
    }
    
    private static AudioServiceReceiver receiver;

    static Context appContext;
    static boolean playing;
    static boolean awaitingItem;
    
    //the item that was current when the audio service paused
    static AudioItem pendingItem;
    
    //the pending action
    private Runnable pendingAction;
    
    boolean enabled = true;
    
    /**
     * One static receiver for the process. Further calls do nothing until unregisterReceiver
     * clears it.
     */
    static void registerReceiver(Context context) {
        if (receiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev137436.app214243.broadcast.STATE_CHANGED");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            receiver = new AudioServiceReceiver();
            context.registerReceiver(receiver, intentFilter);
        }
    }

    static void unregisterReceiver(Context context) {
        if (receiver != null) {
            try {
                context.unregisterReceiver(receiver);
            } catch (IllegalArgumentException e) {
                new StringBuilder("IllegalArgumentException calling unRegisterReceiver: ").append(e.getMessage());
                e.printStackTrace();
            }
            // Cleared even when unregistering threw, so the next registerReceiver creates a new
            // receiver.
            receiver = null;
        }
    }
    
    private void runPendingAction() {
        if (pendingAction != null) {
            pendingAction.run();
            // Cleared after running, so each action runs at most once, on whichever path reaches
            // it first.
            pendingAction = null;
        }
    }
    
    //return state of interstitial
    protected abstract int getState();
    
    protected abstract boolean canShow(final Activity activity);
    
    //call to show the interstitial.
    //returns false if the ad was not displayed
    public final boolean show(final Activity activity, final Runnable action) {
        pendingAction = action;
        
        if (getState() == InterstitialState.IDLE) {
            // In the IDLE state the action runs at once, and the later runPendingAction calls find
            // nothing left to run.
            runPendingAction();
            
            //load another ad
            AdManager.loadAd();
        }
        
        boolean shown = doShow(activity);
        // A show that fails or is refused runs the action now, so the caller does not wait on an
        // ad that never appeared.
        if (!shown || getState() == InterstitialState.FAILED) {
            //run pending action and load another ad
            runPendingAction();
            AdManager.loadAd();
        }
        return shown;
    }
    
    //return true when the ad is loaded
    protected abstract boolean isLoaded();
    
    //perform the actual show
    protected abstract boolean doShow(final Activity activity);
    
    protected void onHidden() {
        //do nothing
    }
    
    protected final void resumeAfterFailure() {
        //run pending action if the ad was loaded or showing
        if (getState() == InterstitialState.LOADED || getState() == InterstitialState.SHOWING) {
            runPendingAction();
        }
        //load another ad
        AdManager.loadAd();
    }
    
    protected final void resumeAfterClose() {
        //run our pending action if not done earlier
        if (getState() == InterstitialState.SHOWING) {
            runPendingAction();
        }
        //load another ad
        AdManager.loadAd();
    }

    protected abstract void reset();
}
