/*
 * States implement enter, exit, message handling (HANDLED/NOT_HANDLED result) and a name.
 */
package com.miui.powerkeeper.statemachine;

import android.os.Message;

public interface IState {
	
	boolean HANDLED = true;
    boolean NOT_HANDLED = false;
	
	void enter();
	void exit();
	boolean processMessage(Message msg);
	String getName();
}
