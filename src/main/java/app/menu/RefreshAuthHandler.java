/*
 * Main-looper handler that reads OrderGuid and Status from the message posted by
 * refreshTokenAndRetry. It starts a RefreshAuthTask on a new maximum-priority thread, which queues
 * the token refresh that later retries the status update.
 */
package app.menu;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

class RefreshAuthHandler extends Handler {
    final OrderListAdapter adapter;

    RefreshAuthHandler(OrderListAdapter orderListAdapter, Looper looper) {
        super(looper);
        this.adapter = orderListAdapter;
    }

    @Override
    public void handleMessage(Message message) {
        String _orderGuid = message.getData().getString("OrderGuid");
        int _status = message.getData().getInt("Status");
        Thread thread = new Thread(new RefreshAuthTask(this, _orderGuid, _status));
        thread.setPriority(Thread.MAX_PRIORITY);
        thread.start();
    }
}
