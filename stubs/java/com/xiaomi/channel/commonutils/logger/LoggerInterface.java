// Stand-in for the push client SDK's com.xiaomi.channel.commonutils.logger.LoggerInterface.
package com.xiaomi.channel.commonutils.logger;

/**
 * Where the SDK's log lines go once an app hands one to Logger.setLogger.
 */
public interface LoggerInterface {
    void setTag(String tag);

    void log(String content);

    void log(String content, Throwable t);
}
