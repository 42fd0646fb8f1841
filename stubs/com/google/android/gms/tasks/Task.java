// Stand-in for Play services' Task: the tasks handed out here are complete already; a listener runs
// later on the main thread, never inside addOnCompleteListener.
package com.google.android.gms.tasks;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

public abstract class Task<TResult> {

    public abstract boolean isSuccessful();

    /**
     * Posts the listener to the main thread. The listener is bound to the activity: it is dropped
     * when the activity stops before it has run.
     */
    public Task<TResult> addOnCompleteListener(Activity activity, final OnCompleteListener<TResult> listener) {
        final ActivityScope scope = new ActivityScope(activity);
        new Handler(Looper.getMainLooper()).post(() -> {
            if (scope.end()) {
                listener.onComplete(this);
            }
        });
        return this;
    }

    /**
     * Watches one activity until the listener has run; remembers whether the activity stopped.
     */
    private static final class ActivityScope implements Application.ActivityLifecycleCallbacks {

        private final Activity activity;
        private boolean stopped;

        ActivityScope(Activity activity) {
            this.activity = activity;
            activity.getApplication().registerActivityLifecycleCallbacks(this);
        }

        /**
         * Stops watching; true while the activity has not stopped.
         */
        boolean end() {
            activity.getApplication().unregisterActivityLifecycleCallbacks(this);
            return !stopped;
        }

        @Override
        public void onActivityStopped(Activity stoppedActivity) {
            if (stoppedActivity == activity) {
                stopped = true;
            }
        }

        @Override
        public void onActivityCreated(Activity a, Bundle savedInstanceState) {
        }

        @Override
        public void onActivityStarted(Activity a) {
        }

        @Override
        public void onActivityResumed(Activity a) {
        }

        @Override
        public void onActivityPaused(Activity a) {
        }

        @Override
        public void onActivitySaveInstanceState(Activity a, Bundle outState) {
        }

        @Override
        public void onActivityDestroyed(Activity a) {
        }
    }
}
