package com.miui.powerkeeper;

/**
 * Declares no members. The listener, register and callback types are separate top-level classes
 * named with a PowerKeeperInterface$ prefix.
 */
public class PowerKeeperInterface {
}
