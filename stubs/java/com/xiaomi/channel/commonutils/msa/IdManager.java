// Stand-in for com.xiaomi.channel.commonutils.msa.IdManager, the push service's advertising-id reader
// interface (push service host).
package com.xiaomi.channel.commonutils.msa;

public interface IdManager {
    boolean isSupported();

    String getOAID();

    String getVAID();

    String getAAID();

    String getUDID();

    boolean isAllowOAID();
}
