package com.xiaomi.push.stat;

/**
 * An event handed to an IReporter.
 */
public interface IReportEvent {
}
