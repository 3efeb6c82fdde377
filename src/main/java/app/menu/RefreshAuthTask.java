/*
 * Queues a POST to /auth/token built by RefreshTokenRequest. On success, RefreshTokenResponse
 * stores the new tokens and resends the status update for orderGuid and status. On failure,
 * RefreshTokenError only closes the progress dialog.
 */
package app.menu;

import com.zalvevel.kit.clickandcollect.CyCCMainForm;

class RefreshAuthTask implements Runnable {
    final RefreshAuthHandler handler;
    final String orderGuid;
    final int status;

    RefreshAuthTask(RefreshAuthHandler handler, String orderGuid, int status) {
        this.handler = handler;
        this.orderGuid = orderGuid;
        this.status = status;
    }

    @Override
    public void run() {
        RefreshTokenRequest refreshTokenRequest = new RefreshTokenRequest(this, 1, CyCCMainForm.apiBaseUrl + "/auth/token", new RefreshTokenResponse(this), new RefreshTokenError(this));
        CyCCMainForm.requestQueue.add(refreshTokenRequest);
    }
}
