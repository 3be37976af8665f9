/*
 * Abstract Handler that dispatches messages on the supplied Looper while holding its target only
 * weakly, so subclasses implement handleMessage against that target.
 */
package com.torvemex.zmobile3.main.util.bluetooth.barcode.kdc270.constants;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.lang.ref.WeakReference;

/**
 * Handler로 메시지를 전달
 **/
public abstract class WeakKDCHandler<E> extends Handler {
    /**
     * get() returns null once the target is garbage collected, so subclasses must check it.
     */
    protected final WeakReference<E> reference;

    public WeakKDCHandler(E reference, Looper looper) {
        super(looper);
        this.reference = new WeakReference<E>(reference);
    }

    @Override
    public abstract void handleMessage(Message msg);
}
