/*
 * Receives the intent the WeChat SDK delivers and turns a successful reply into a stored code.
 * onCreate clears the stored code to null, then hands the intent to the application's api. The api
 * calls back onResp, which finishes the activity and, only on ERR_OK, saves the token string read
 * from the response bundle.
 */
package com.taltevia.gui.wxapi;

import android.os.Bundle;

import com.taltevia.gui.BaseActivity;
import com.taltevia.gui.TalteviaApplication;
import com.taltevia.gui.sharepreferences.LoginSession;
import com.tencent.mm.sdk.openapi.BaseReq;
import com.tencent.mm.sdk.openapi.BaseResp;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;

public class WXEntryActivity extends BaseActivity implements IWXAPIEventHandler
{
    
    private LoginSession loginSession;
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        loginSession = new LoginSession(this);
        // Cleared first, so a failed or missing response leaves null instead of an earlier code.
        loginSession.setWeixinCode(null);
        initWeixin();
    }
    
    private void initWeixin()
    {
        TalteviaApplication.getInstance().api.handleIntent(getIntent(), this);
    }
    
    @Override
    public void onReq(BaseReq request)
    {
        
    }
    
    @Override
    public void onResp(BaseResp baseResp)
    {
        finish();
        if (baseResp.errCode == BaseResp.ErrCode.ERR_OK)
        {
            Bundle bundle = new Bundle();
            baseResp.toBundle(bundle);
            // getString returns null when the bundle has no entry under this key, and that null is
            // stored as the code.
            String code = bundle.getString("_wxapi_sendauth_resp_token");
            loginSession.setWeixinCode(code);
        }
    }
}
