/*
 * An immutable pair whose two values are fixed at construction; its toString labels it Entry.
 */
package com.miui.powerkeeper.thermal.resource;

public class Couple<K,V> {
    private final K mK;
    private final V mV;

    public Couple( K k, V v) {
        mK = k;
        mV = v;
    }

    public K getK() {
        return mK;
    }

    public V getV() {
        return mV;
    }

    @Override
    public String toString() {
        return "Entry{" +
                "mK=" + mK +
                ", mV=" + mV +
                '}';
    }
}
