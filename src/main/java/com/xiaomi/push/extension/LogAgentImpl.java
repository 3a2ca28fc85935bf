package com.xiaomi.push.extension;

import com.xiaomi.push.log.LogAgent;

/**
 * The plug-in's log agent, installed into the host by ExtensionPluginsInit.
 */
public class LogAgentImpl extends LogAgent {
}
