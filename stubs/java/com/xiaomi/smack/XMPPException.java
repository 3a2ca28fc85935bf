// Stand-in for com.xiaomi.smack.XMPPException (push service host): a failure on the push connection.
package com.xiaomi.smack;

public class XMPPException extends Exception {
    public XMPPException(String message) {
        super(message);
    }
}
