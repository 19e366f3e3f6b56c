package com.tencent.mm.opensdk.modelbase;

/** Stand-in for the WeChat OpenSDK's response to a request (see IWXAPI). */
public class BaseResp {
    public int errCode;
    public String errStr;
    private final int type;

    public BaseResp(int type) {
        this.type = type;
    }

    public int getType() {
        return type;
    }
}
