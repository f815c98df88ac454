/*
 * Stand-in for the expansion downloader library, which no registry reached here serves: the
 * download service. It asks the licence server for the expansion file's address and reports its
 * state to the client that registers with it. No licence is granted here (see LicenseServer), so
 * no download is ever made.
 */
package com.google.android.vending.expansion.downloader;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

/**
 * Declares no abstract methods, unlike the library's class, whose subclasses must supply
 * getPublicKey, getSALT and getAlarmReceiverClassName.
 */
public abstract class DownloaderService extends Service {
    private int mState = IDownloaderClient.STATE_IDLE;
    private Messenger mClient;

    private final Messenger mMessenger = new Messenger(new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == DownloaderServiceMarshaller.MSG_REQUEST_CLIENT_UPDATE) {
                mClient = msg.replyTo;
                setState(mState);
            }
        }
    });

    @Override
    public IBinder onBind(Intent intent) {
        return mMessenger.getBinder();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        setState(IDownloaderClient.STATE_FETCHING_URL);
        if (!LicenseServer.grantsAccess(getPackageName())) {
            setState(IDownloaderClient.STATE_FAILED_UNLICENSED);
        }
        return START_NOT_STICKY;
    }

    private void setState(int newState) {
        mState = newState;
        if (mClient != null) {
            Message msg = Message.obtain(null, DownloaderClientMarshaller.MSG_ONDOWNLOADSTATE_CHANGED);
            msg.getData().putInt(DownloaderClientMarshaller.PARAM_NEW_STATE, newState);
            try {
                mClient.send(msg);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }
}
