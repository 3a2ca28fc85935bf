/*
 * Holds two mutable buffers, py and pyFirst, as public fields.
 */
package com.miui.powerkeeper.ui.model;

public class PYInfo {
	public StringBuffer py = new StringBuffer();
	public StringBuffer pyFirst = new StringBuffer();
}
