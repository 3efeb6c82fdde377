/*
 * Builds the JSON body for /kitchen/updateorderstatus and queues an UpdateStatusRequest. The
 * request's response and error listeners read the order guid and status back from this task.
 */
package app.menu;

import com.zalvevel.common.GlobalDataStore;
import com.zalvevel.kit.clickandcollect.CyCCMainForm;

import org.json.JSONObject;

class UpdateStatusTask implements Runnable {
    final StatusUpdateHandler handler;
    final String orderGuid;
    final int status;
    final String refundByGuid;

    UpdateStatusTask(StatusUpdateHandler handler, String orderGuid, int status, String refundByGuid) {
        this.handler = handler;
        this.orderGuid = orderGuid;
        this.status = status;
        this.refundByGuid = refundByGuid;
    }

    @Override
    public void run() {
        String url = CyCCMainForm.apiBaseUrl + "/kitchen/updateorderstatus";
        JSONObject body = new JSONObject();
        try {
            body.put("orderGuid", this.orderGuid);
            body.put("statusId", this.status);
            // A non-empty refundByGuid, which the shown code sets only after a PIN check, becomes
            // userGuid. Otherwise the alternate user is sent when pinChangeAllowed is on, and the
            // signed-in user when it is off.
            if (this.refundByGuid.length() > 0) {
                body.put("userGuid", this.refundByGuid);
            } else {
                body.put("userGuid", (GlobalDataStore.pinChangeAllowed ? GlobalDataStore.alternateUserGuid : GlobalDataStore.userGuid));
            }
        } catch (Exception e) {
        }
        UpdateStatusRequest updateStatusRequest = new UpdateStatusRequest(this, 1, url, new UpdateStatusResponse(this), new UpdateStatusError(this), body);
        CyCCMainForm.requestQueue.add(updateStatusRequest);
    }
}
