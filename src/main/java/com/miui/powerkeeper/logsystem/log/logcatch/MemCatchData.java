/*
 * Accumulates text for one log type in chunks: addContent or addContentLn open a chunk on demand
 * with a header of a newline, the type name and ------:, catchEnd closes it into the list, and
 * getList hands the finished chunks to MemCache.
 */
package com.miui.powerkeeper.logsystem.log.logcatch;

import java.util.ArrayList;

public class MemCatchData {
    private ArrayList<String> mArrayList = new ArrayList<>();
    private String mTypeName;
    private StringBuilder mContent;
    public MemCatchData(String logTypeName){
        mTypeName = logTypeName;
    }

    public void addContent(String content){
        if (mContent == null) {
            catchStart();
        }
        mContent.append(content);
    }

    public void addContentLn(String content){
        addContent(content);
        mContent.append('\n');
    }

    /**
     * Does nothing when no chunk is open, so repeated calls add no empty chunks.
     */
    public void catchEnd() {
        if (mContent == null) {
            return;
        }
        mArrayList.add(mContent.toString());
        mContent = null;
    }

    /**
     * Calling this directly while a chunk is open discards that chunk's text.
     */
    public void catchStart() {
        //实例化StringBuilder
        mContent = new StringBuilder();
        mContent.append('\n');
        mContent.append(mTypeName);
        mContent.append("------:  ");
        mContent.append('\n');
    }

    /**
     * Returns the live internal list, which MemCache reads at commit.
     */
    public ArrayList<String> getList(){
        return mArrayList;
    }

}
