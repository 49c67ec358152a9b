/*
 * Stand-in for the cocos2d-x engine's activity: it has no GL view, and runOnGLThread runs the
 * tasks in order on one background thread, as the engine's GL thread would.
 */
package org.cocos2dx.lib;

import android.app.Activity;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class Cocos2dxActivity extends Activity {
    private static final ExecutorService GL_THREAD = Executors.newSingleThreadExecutor(task -> {
        Thread thread = new Thread(task, "GLThread"); thread.setDaemon(true); return thread;
    });

    public void runOnGLThread(Runnable task) { GL_THREAD.execute(task); }
}
