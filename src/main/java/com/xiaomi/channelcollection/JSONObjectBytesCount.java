/*
 * Tracks an estimated serialized length for a JSON object. When a key is put, the size of its
 * "name":value entry is recorded, and when the key is removed that size is dropped. Sizes are
 * stored by key, so putting the same key again replaces its size rather than adding another.
 */
package com.xiaomi.channelcollection;

import android.text.TextUtils;

import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.LinkedHashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class JSONObjectBytesCount extends JSONObject implements CountBytes {
  private static final int BRACKET_LENGTH = 2;
  private static final int KEY_LENGTH = 3;
  private final LinkedHashMap<String, Integer> nameSize = new LinkedHashMap();

  public int getBytesCount() {
    int i = BRACKET_LENGTH;
    Iterator iterator = this.nameSize.values().iterator();
    while (iterator.hasNext()) {
      Integer size = (Integer) iterator.next();
      i += size.intValue();
    }
    // Example: a single entry put("ab", 12) records 2 + 2 + 3 = 7, so the total is 2 + 7 + 0 = 9,
    // which is the length of {"ab":12}.
    return i + (length() - 1);
  }

  public JSONObject put(String name, double value)
      throws JSONException {
    if (!TextUtils.isEmpty(name)) {
      // The 3 covers the two quotes around the name and the colon.
      this.nameSize.put(name, name.length() + String.valueOf(value).length() + 3);
    }
    return super.put(name, value);
  }

  public JSONObject put(String name, int value)
      throws JSONException {
    if (!TextUtils.isEmpty(name)) {
      this.nameSize.put(name, name.length() + String.valueOf(value).length() + 3);
    }
    return super.put(name, value);
  }

  public JSONObject put(String name, long value)
      throws JSONException {
    if (!TextUtils.isEmpty(name)) {
      this.nameSize.put(name, name.length() + String.valueOf(value).length() + 3);
    }
    return super.put(name, value);
  }

  public JSONObject put(String name, Object value)
      throws JSONException {
    // The base put runs first, so if it throws, no size is recorded.
    JSONObject object = super.put(name, value);
    if (!TextUtils.isEmpty(name)) {
      if (value != null) {
        if (value instanceof CountBytes) {
          this.nameSize.put(name, name.length() + ((CountBytes) value).getBytesCount() + 3);
        } else {
          // Plain values are measured in UTF-8 bytes of their string form, plus 2 more, as for a
          // quoted string.
          this.nameSize.put(name, name.length() + String.valueOf(value).getBytes(StandardCharsets.UTF_8).length + 3 + 2);
        }
      }
    }
    return object;
  }

  public JSONObject put(String name, boolean value)
      throws JSONException {
    if (!TextUtils.isEmpty(name)) {
      this.nameSize.put(name, name.length() + String.valueOf(value).length() + 3);
    }
    return super.put(name, value);
  }

  public Object remove(String name) {
    this.nameSize.remove(name);
    return super.remove(name);
  }
}
