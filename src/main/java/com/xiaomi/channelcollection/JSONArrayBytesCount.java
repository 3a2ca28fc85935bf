/*
 * Keeps a running estimate of the array's serialized length in characters as elements are added.
 */
package com.xiaomi.channelcollection;

import org.json.JSONArray;

public class JSONArrayBytesCount extends JSONArray implements CountBytes {
  private int bytes;

  public JSONArrayBytesCount() {
    this.bytes = 2;
  }

  public int getBytesCount() {
    // Counts two brackets, the sizes of nested counted elements, and one comma between each pair
    // of elements.
    return this.bytes + (length() - 1);
  }

  public JSONArray put(Object value) {
    if (value instanceof CountBytes) {
      this.bytes += ((CountBytes) value).getBytesCount();
    }
    return super.put(value);
  }
}
