// Stand-in for TensorFlow for Android's inference interface (TensorFlowInferenceInterface), under the obfuscated names the code calls: e feed, k run, g fetch.
package org.tensorflow.contrib.android;

import android.content.res.AssetManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

/**
 * Loads the model file from the assets and keeps the inputs fed to it. No TensorFlow runtime runs
 * on this machine (the Android one is for devices only, and TensorFlow Java needs a protobuf
 * runtime that conflicts with the 2.5.0 one this app's backup messages are built on), so running
 * the model throws and nothing is fetched.
 */
public class a_2 {
    public final byte[] mModel;
    public final HashMap<String, float[]> mInputs = new HashMap<>();
    public final HashMap<String, long[]> mInputDims = new HashMap<>();

    public a_2(AssetManager assets, String modelFile) {
        try (InputStream in = assets.open(modelFile)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            mModel = out.toByteArray();
        } catch (IOException e) {
            throw new RuntimeException("Failed to load model from '" + modelFile + "'", e);
        }
    }

    /** feed */
    public void e(String inputName, float[] src, long... dims) {
        mInputs.put(inputName, src.clone());
        mInputDims.put(inputName, dims);
    }

    /** run */
    public void k(String[] outputNames) {
        throw new UnsupportedOperationException("no TensorFlow runtime on this machine");
    }

    /** fetch */
    public void g(String outputName, float[] dst) {
        throw new IllegalStateException("model was not run: " + outputName);
    }
}
