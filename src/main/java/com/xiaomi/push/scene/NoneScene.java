package com.xiaomi.push.scene;

/**
 * Scene 0, no condition: a rule of this scene triggers as soon as it is listened to.
 */
class NoneScene extends AbsScene {

    public NoneScene(int sceneId, OnTriggerSceneCallback callback) {
        super(sceneId, callback);
    }

    @Override
    protected void listen() {
        trigger();
    }

    @Override
    protected void unlisten() {
    }
}
