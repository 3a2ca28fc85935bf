package common.adapter;

/**
 * One row of a list adapter: the row's data and its view type.
 */
public class AdapterItem {
    private final Object mData;
    private final int mType;

    public AdapterItem(Object data, int type) {
        mData = data;
        mType = type;
    }

    public Object getData() {
        return mData;
    }

    public int getType() {
        return mType;
    }
}
