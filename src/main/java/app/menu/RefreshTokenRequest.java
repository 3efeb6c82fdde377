package app.menu;

import P.p_2;

import Q.m_2;

import com.zalvevel.kit.clickandcollect.CyCCMainForm;

import java.util.HashMap;
import java.util.Map;

class RefreshTokenRequest extends m_2 {
    final RefreshAuthTask task;

    RefreshTokenRequest(RefreshAuthTask task, int i, String str, p_2.b_2 listener, p_2.a_2 errorListener) {
        super(i, str, listener, errorListener);
        this.task = task;
    }

    /**
     * Form parameters for the refresh grant. refreshToken is read when this map is built.
     */
    @Override
    public Map o() {
        HashMap hashMap = new HashMap();
        hashMap.put("refresh_token", CyCCMainForm.refreshToken);
        hashMap.put("grant_type", "refresh_token");
        return hashMap;
    }
}
