/*
 * Posts printer status text to a shared static Handler, tagged with a shared what code; nothing is
 * sent while no handler exists.
 */
package com.obvovan.ptouch.sdk;

import android.os.Handler;
import android.os.Message;

public abstract class MessageSender {

    private static Handler handler;
    private static int messageWhat;

    public static Handler getHandler() {
        return handler;
    }

    public static int getMessageWhat() {
        return messageWhat;
    }

    public static void sendStatus(PrinterInfo.Status status) {
        if (getHandler() == null) return;
        Message m = new Message();
        m.what = getMessageWhat();
        // The receiver gets the status's string form, not the enum value.
        m.obj = status.toString();
        getHandler().sendMessage(m);
    }
}
