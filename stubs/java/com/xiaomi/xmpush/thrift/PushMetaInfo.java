// Stand-in for com.xiaomi.xmpush.thrift.PushMetaInfo, a push message's meta data (push service host).
package com.xiaomi.xmpush.thrift;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class PushMetaInfo implements Serializable {
    public String id;
    public String title;
    public String description;
    public Map<String, String> extra;

    public String getId() {
        return id;
    }

    public PushMetaInfo setId(String id) {
        this.id = id;
        return this;
    }

    public PushMetaInfo setTitle(String title) {
        this.title = title;
        return this;
    }

    public PushMetaInfo setDescription(String description) {
        this.description = description;
        return this;
    }

    public Map<String, String> getExtra() {
        return extra;
    }

    public PushMetaInfo setExtra(Map<String, String> extra) {
        this.extra = extra;
        return this;
    }

    public void putToExtra(String key, String value) {
        if (extra == null) {
            extra = new HashMap<>();
        }
        extra.put(key, value);
    }
}
