/*
 * Base for screens that work through XmppConnectionService. It binds in onStart, where
 * BIND_AUTO_CREATE creates the service if needed, and unbinds in onStop. The service field is
 * therefore usable only between those two calls.
 */
package com.brisafen.p.ui;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.brisafen.p.services.XmppConnectionService;

/* A screen that works through the XmppConnectionService: binds it while started. */
public abstract class XmppActivity extends Activity {
    protected XmppConnectionService xmppConnectionService;

    private final ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            xmppConnectionService = ((XmppConnectionService.XmppConnectionBinder) service).getService();
            // Runs after the field is set, so subclasses can use xmppConnectionService here. It
            // runs again after each onStart binds anew.
            onBackendConnected();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            xmppConnectionService = null;
        }
    };

    @Override
    protected void onStart() {
        super.onStart();
        bindService(new Intent(this, XmppConnectionService.class), mConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onStop() {
        unbindService(mConnection);
        super.onStop();
    }

    protected abstract void refreshUiReal();

    protected abstract void onBackendConnected();
}
