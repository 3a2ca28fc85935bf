/*
 * Pairs an event message with an optional JSON array of actions for it; the one-argument
 * constructor leaves the array null.
 */
package com.miui.powerkeeper.statemachine;

import com.miui.powerkeeper.utils.IMessage;

import org.json.JSONArray;

public class EventAction{
    private IMessage mEvent;
    private JSONArray mActionlist = null;

    public EventAction(IMessage msg, JSONArray array){
        mEvent = msg;
        mActionlist = array;
    }

    public EventAction(IMessage msg){
        mEvent = msg;
    }

    public IMessage getEvent(){
        return mEvent;
    }

    public JSONArray getActions(){
        return mActionlist;
    }

    /**
     * Throws NullPointerException when the object was built without an action array.
     */
    public int getNumOfActions(){
        return mActionlist.length();
    }
}
