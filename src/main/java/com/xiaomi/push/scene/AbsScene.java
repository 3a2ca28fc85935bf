/*
 * Base for scene detectors. It holds a scene id and a callback; subclasses implement listen and
 * unlisten and call trigger, which passes the id and an optional package to the callback.
 */
package com.xiaomi.push.scene;

import android.content.Context;

abstract class AbsScene {
    private OnTriggerSceneCallback mCallback;
    private int mSceneId;

    public AbsScene(int sceneId, OnTriggerSceneCallback callback) {
        mSceneId = sceneId;
        mCallback = callback;
    }

    protected Context getContext() {
        return ScenePushManager.getContext();
    }

    protected int getSceneId() {
        return mSceneId;
    }

    protected abstract void listen();

    protected abstract void unlisten();

    protected void trigger() {
        // Reports the scene with a null package.
        trigger(null);
    }

    protected void trigger(String pkg) {
        if (mCallback != null) {
            mCallback.onTrigger(mSceneId, pkg);
        }
    }

    public interface OnTriggerSceneCallback {
        void onTrigger(int scene, String pkg);
    }
}
