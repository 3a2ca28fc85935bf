// Stand-in for com.xiaomi.channel.commonutils.network.HttpResponse (push service host).
package com.xiaomi.channel.commonutils.network;

public class HttpResponse {
    public int responseCode;
    private final String mResponse;

    public HttpResponse(int responseCode, String response) {
        this.responseCode = responseCode;
        this.mResponse = response;
    }

    public String getResponseString() {
        return mResponse;
    }
}
