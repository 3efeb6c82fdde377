/*
 * Main-looper handler fed by sendStatusUpdate. It unpacks OrderGuid, RefundByGuid and Status and
 * starts an UpdateStatusTask on a new maximum-priority thread. That thread queues the update
 * request, so the handler does no network work itself.
 */
package app.menu;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

class StatusUpdateHandler extends Handler {
    final OrderListAdapter adapter;

    StatusUpdateHandler(OrderListAdapter orderListAdapter, Looper looper) {
        super(looper);
        this.adapter = orderListAdapter;
    }

    @Override
    public void handleMessage(Message message) {
        String _orderGuid = message.getData().getString("OrderGuid");
        String _refundBy = message.getData().getString("RefundByGuid");
        int _status = message.getData().getInt("Status");
        Thread thread = new Thread(new UpdateStatusTask(this, _orderGuid, _status, _refundBy));
        thread.setPriority(Thread.MAX_PRIORITY);
        thread.start();
    }
}
