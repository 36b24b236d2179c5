/*
 * Stand-in for the Cocos2d-x engine's Java library, which can't be had here: only what this
 * project calls. The real activity also hosts the engine's GL view and native code.
 */
package org.cocos2dx.lib;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

public class Cocos2dxActivity extends Activity {
    private static Context sContext;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sContext = this;
    }

    // The running activity
    public static Context getContext() {
        return sContext;
    }
}
