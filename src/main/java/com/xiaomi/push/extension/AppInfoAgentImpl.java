package com.xiaomi.push.extension;

import com.xiaomi.channel.commonutils.android.AppInfoUtils;

/**
 * The plug-in's app-info agent, installed into the host by ExtensionPluginsInit.
 */
public class AppInfoAgentImpl implements AppInfoUtils.AppInfoAgent {
}
