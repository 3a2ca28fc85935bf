// Stand-in for TensorFlow for Android's inference interface (TensorFlowInferenceInterface), under the obfuscated names the code calls: e feed, k run, g fetch.
// It hands the model on to TensorFlow Java's C API (org.tensorflow:tensorflow-core-native), which takes the model as bytes and so runs beside the app's protobuf 2.5.0.
package org.tensorflow.contrib.android;

import static org.tensorflow.internal.c_api.global.tensorflow.*;

import android.content.res.AssetManager;

import org.bytedeco.javacpp.BytePointer;
import org.bytedeco.javacpp.FloatPointer;
import org.bytedeco.javacpp.PointerPointer;
import org.tensorflow.internal.c_api.TF_Buffer;
import org.tensorflow.internal.c_api.TF_Graph;
import org.tensorflow.internal.c_api.TF_ImportGraphDefOptions;
import org.tensorflow.internal.c_api.TF_Operation;
import org.tensorflow.internal.c_api.TF_Output;
import org.tensorflow.internal.c_api.TF_Session;
import org.tensorflow.internal.c_api.TF_Status;
import org.tensorflow.internal.c_api.TF_Tensor;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/** Loads a frozen graph from the assets, feeds float tensors, runs the session and fetches float outputs. */
public class a_2 {
    private static final String ASSET_PREFIX = "file:///android_asset/";

    private final TF_Graph mGraph = TF_NewGraph();
    private final TF_Session mSession;
    private final LinkedHashMap<String, TF_Tensor> mInputs = new LinkedHashMap<>();
    private final HashMap<String, float[]> mOutputs = new HashMap<>();

    public a_2(AssetManager assets, String modelFile) {
        String path = modelFile.startsWith(ASSET_PREFIX) ? modelFile.substring(ASSET_PREFIX.length()) : modelFile;
        byte[] model;
        try (InputStream in = assets.open(path)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            model = out.toByteArray();
        } catch (IOException e) {
            throw new RuntimeException("Failed to load model from '" + modelFile + "'", e);
        }
        TF_Status status = TF_NewStatus();
        TF_Buffer graphDef = TF_NewBufferFromString(new BytePointer(model), model.length);
        TF_ImportGraphDefOptions options = TF_NewImportGraphDefOptions();
        TF_GraphImportGraphDef(mGraph, graphDef, options, status);
        TF_DeleteImportGraphDefOptions(options);
        TF_DeleteBuffer(graphDef);
        check(status);
        mSession = TF_NewSession(mGraph, TF_NewSessionOptions(), status);
        check(status);
    }

    /** feed */
    public void e(String inputName, float[] src, long... dims) {
        TF_Tensor tensor = TF_AllocateTensor(TF_FLOAT, dims, dims.length, 4L * src.length);
        new FloatPointer(TF_TensorData(tensor)).capacity(src.length).put(src);
        TF_Tensor old = mInputs.put(inputName, tensor);
        if (old != null) {
            TF_DeleteTensor(old);
        }
    }

    /** run: the fed inputs are used up, as with the inference interface */
    public void k(String[] outputNames) {
        int n = mInputs.size();
        TF_Output inputs = new TF_Output(n);
        PointerPointer<TF_Tensor> inputValues = new PointerPointer<>(n);
        int i = 0;
        for (Map.Entry<String, TF_Tensor> input : mInputs.entrySet()) {
            output(inputs.getPointer(i), input.getKey());
            inputValues.put(i++, input.getValue());
        }
        TF_Output outputs = new TF_Output(outputNames.length);
        for (i = 0; i < outputNames.length; i++) {
            output(outputs.getPointer(i), outputNames[i]);
        }
        PointerPointer<TF_Tensor> outputValues = new PointerPointer<>(outputNames.length);
        TF_Status status = TF_NewStatus();
        TF_SessionRun(mSession, null, inputs, inputValues, n, outputs, outputValues, outputNames.length,
                null, 0, null, status);
        for (TF_Tensor tensor : mInputs.values()) {
            TF_DeleteTensor(tensor);
        }
        mInputs.clear();
        check(status);
        for (i = 0; i < outputNames.length; i++) {
            TF_Tensor tensor = outputValues.get(TF_Tensor.class, i);
            // Each output is read as 4-byte floats whatever its element type, so a non-float
            // tensor comes back with its bits reinterpreted. TensorFlowInferenceInterface's fetch
            // into a float array rejects a tensor that is not float.
            float[] values = new float[(int) (TF_TensorByteSize(tensor) / 4)];
            new FloatPointer(TF_TensorData(tensor)).capacity(values.length).get(values);
            mOutputs.put(outputNames[i], values);
            TF_DeleteTensor(tensor);
        }
    }

    /** fetch */
    public void g(String outputName, float[] dst) {
        float[] values = mOutputs.get(outputName);
        if (values == null) {
            throw new IllegalStateException("Node '" + outputName + "' was not fetched");
        }
        // This copies only as many values as both arrays hold: fetching 10 values into a dst of 4
        // fills it with the first 4, and a dst of 12 keeps its last 2 untouched.
        // TensorFlowInferenceInterface's fetch throws BufferOverflowException when the buffer is
        // too short.
        System.arraycopy(values, 0, dst, 0, Math.min(values.length, dst.length));
    }

    /** A tensor name is "operation:index", as the code writes them. */
    private void output(TF_Output out, String name) {
        int colon = name.lastIndexOf(':');
        String opName = colon < 0 ? name : name.substring(0, colon);
        TF_Operation op = TF_GraphOperationByName(mGraph, opName);
        if (op == null) {
            throw new IllegalArgumentException("Node '" + name + "' does not exist in model");
        }
        out.oper(op).index(colon < 0 ? 0 : Integer.parseInt(name.substring(colon + 1)));
    }

    private static void check(TF_Status status) {
        if (TF_GetCode(status) != TF_OK) {
            throw new IllegalStateException(TF_Message(status).getString());
        }
    }
}
