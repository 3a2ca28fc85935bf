// Stand-in for com.xiaomi.slim.Blob (push service host): one packet of the push connection.
package com.xiaomi.slim;

public class Blob {
}
