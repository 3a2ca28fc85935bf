/*
 * Wraps a push payload in a big-endian frame and unwraps it again. The frame holds a four-byte
 * magic, a version, an algorithm byte, the original length and the body length, followed by the
 * body. CompressedDatagramUtils.compress runs a Compressor on payloads above a size threshold,
 * then hands the result to build and encode. Its decompress checks the magic, parses the frame
 * with decode and runs the matching Decompressor. Input without the magic passes through both
 * directions unchanged, so framed and raw payloads can share one channel.
 */
package com.xiaomi.slim;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public class CompressedDatagram {
    /**
     * 协议如下（大端序）：<br />
     * PUSH 魔术          4字节<br />
     * version            2字节<br />
     * algorithm          1字节<br />
     * original length    4字节<br />
     * body length        4字节<br />
     * push payload data<br />
     */
    public static final byte[] PUSH_PAYLOAD_MAGIC = new byte[]{80, 85, 83, 72};
    /**
     * Written as a two-byte field by encode; decode keeps whatever value the frame carries and
     * does not check it.
     */
    public static final short PUSH_PAYLOAD_VERSION_100 = 1;
    /**
     * Algorithm codes stored in the single algorithm byte; decompress only calls a Decompressor
     * whose algorithm() equals the stored code, and only when that code is not NONE.
     */
    public static final byte COMPRESS_ALGORITHM_NONE = 0;
    public static final byte COMPRESS_ALGORITHM_ZSTD = 1;
    public static final byte COMPRESS_ALGORITHM_GZIP = 2;

    private byte algorithm;

    /**
     * Length of the payload before compression; the gzip decompressor requires it to be positive
     * and uses it as the upper bound on its output.
     */
    private int originalLength;

    private byte[] body;

    private short version;

    protected CompressedDatagram(byte algorithm, int originalLength, byte[] body) {
        this(PUSH_PAYLOAD_VERSION_100, algorithm, originalLength, body);
    }

    public static CompressedDatagram build(byte algorithm, int originalLength, byte[] body) {
        return new CompressedDatagram(algorithm, originalLength, body);
    }

    /**
     * Reads offset 6, the byte after the four magic bytes and two version bytes; the caller must
     * ensure the array is a frame of at least seven bytes.
     */
    public static byte compressedAlgorithm(byte[] bytes) {
        return bytes[PUSH_PAYLOAD_MAGIC.length + 2];
    }

    /**
     * Compares only the first len bytes; an array shorter than len yields false rather than an
     * index error, so compressedDatagram returns false for inputs under four bytes.
     */
    public static boolean compareBytes(byte[] left, byte[] right, int len) {
        if (left.length < len || right.length < len) return false;
        for (int i = 0; i < len; i++) {
            if (left[i] != right[i]) {
                return false;
            }
        }
        return true;
    }

    public static boolean compressedDatagram(byte[] bytes) {
        return compareBytes(PUSH_PAYLOAD_MAGIC, bytes, PUSH_PAYLOAD_MAGIC.length);
    }

    /**
     * For framed input the magic is skipped and the header fields are read in encode's order. A
     * negative or oversize body length throws BufferUnderflowException, as does a frame shorter
     * than the 15 header bytes. Bytes after the body are ignored.
     */
    public static CompressedDatagram decode(byte[] bytes) {
        if (compressedDatagram(bytes)) {
            ByteBuffer buffer = ByteBuffer.wrap(bytes).order(ByteOrder.BIG_ENDIAN);
            buffer.getInt();
            short version = buffer.getShort();
            byte algorithm = buffer.get();
            int originalLength = buffer.getInt();
            int bodyLength = buffer.getInt();
            if (bodyLength < 0 || bodyLength > buffer.remaining()) {
                throw new BufferUnderflowException();
            }
            byte[] body = new byte[bodyLength];
            buffer.get(body);
            return build(version, algorithm, originalLength, body);
        }
        // Unframed input becomes an uncompressed datagram whose body is the input array itself and
        // whose original length is its size.
        return build(COMPRESS_ALGORITHM_NONE, bytes.length, bytes);
    }

    public static byte[] encode(CompressedDatagram sndData) {
        // 15 is the header size: 4 magic + 2 version + 1 algorithm + 4 original length + 4 body
        // length; a 100-byte body yields a 115-byte array.
        return ByteBuffer.allocate(sndData.body.length + 15)
                .order(ByteOrder.BIG_ENDIAN)
                .put(PUSH_PAYLOAD_MAGIC)
                .putShort(sndData.version)
                .put(sndData.algorithm)
                .putInt(sndData.originalLength)
                .putInt(sndData.body.length)
                .put(sndData.body)
                .array();
    }

    protected CompressedDatagram(short version, byte algorithm, int originalLength, byte[] body) {
        this.version = version;
        this.algorithm = algorithm;
        this.originalLength = originalLength;
        this.body = body;
    }

    public static CompressedDatagram build(short version, byte algorithm, int originalLength, byte[] body) {
        return new CompressedDatagram(version, algorithm, originalLength, body);
    }

    public interface Compressor {
        byte[] compress(byte[] bytes);

        byte algorithm();
    }

    public interface Decompressor {
        byte algorithm();

        byte[] decompress(byte[] bytes, int originalLength);
    }

    public static final class GZipCompressor implements Compressor {

        @Override
        public byte algorithm() {
            return COMPRESS_ALGORITHM_GZIP;
        }

        @Override
        public byte[] compress(byte[] origin) {
            ByteArrayOutputStream byteArrayOutputStream = null;
            GZIPOutputStream gzipOutputStream = null;
            try {
                byteArrayOutputStream = new ByteArrayOutputStream();
                gzipOutputStream = new GZIPOutputStream(byteArrayOutputStream);
                gzipOutputStream.write(origin);
                // finish writes the remaining deflate data and the gzip trailer into the byte
                // stream before toByteArray reads it; without it the returned bytes would be
                // incomplete.
                gzipOutputStream.finish();
                return byteArrayOutputStream.toByteArray();
            } catch (IOException e) {
                return origin;
            } finally {
                if (null != gzipOutputStream) {
                    try {
                        gzipOutputStream.close();
                    } catch (IOException ignore) {
                    }
                }
            }
        }
    }

    public static final class GzipDecompressor implements Decompressor {
        @Override
        public byte algorithm() {
            return COMPRESS_ALGORITHM_GZIP;
        }

        @Override
        public byte[] decompress(byte[] compressed, int originalLength) {
            // A non-positive length is rejected because the read loop below would otherwise read
            // nothing.
            if (originalLength <= 0) {
                throw new IllegalArgumentException("Buffer size <= 0");
            }
            GZIPInputStream gzipInputStream = null;
            try {
                ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(compressed);
                gzipInputStream = new GZIPInputStream(byteArrayInputStream);
                ByteArrayOutputStream origin = new ByteArrayOutputStream();
                byte[] chunk = new byte[4096];
                int total = 0;
                int n;
                // Reads at most originalLength bytes in chunks of up to 4096, so output never
                // exceeds the declared size. For originalLength 5000 the reads ask for 4096 and
                // then 904 bytes. The loop also stops early if the stream ends.
                while (total < originalLength
                        && (n = gzipInputStream.read(chunk, 0, Math.min(chunk.length, originalLength - total))) != -1) {
                    origin.write(chunk, 0, n);
                    total += n;
                }
                return origin.toByteArray();
            } catch (IOException e) {
                return compressed;
            } finally {
                if (null != gzipInputStream) {
                    try {
                        gzipInputStream.close();
                    } catch (IOException ioe) {
                    }
                }
            }
        }
    }

    /**
     * 对下发报文进行压缩处理的工具类
     */
    public static class CompressedDatagramUtils {
        /**
         * Compression applies only to payloads strictly longer than this many bytes.
         */
        public static final int DEFAULT_COMPRESS_THRESHOLD = 512;
        public static final GzipDecompressor GZIP_DECOMPRESSOR = new GzipDecompressor();
        public static final GZipCompressor GZIP_COMPRESSOR = new GZipCompressor();

        /**
         * 使用默认参数中的gzip压缩算法，报文长度大于512，才进行压缩。
         */
        public static byte[] compress(byte[] origin) {
            return compress(origin, GZIP_COMPRESSOR);
        }

        public static byte[] decompress(byte[] compressed) {
            return decompress(compressed, GZIP_DECOMPRESSOR);
        }

        public static byte[] compress(byte[] origin, Compressor compressor) {
            return compress(origin, compressor, DEFAULT_COMPRESS_THRESHOLD);
        }

        /**
         * Frames with algorithm NONE, or with a code other than the decompressor's, return the
         * body with the header stripped; unframed input is returned as is.
         */
        public static byte[] decompress(byte[] compressed, Decompressor decompressor) {
            if (compressedDatagram(compressed)) {
                CompressedDatagram compressedDatagram = CompressedDatagram.decode(compressed);
                if (compressedDatagram.algorithm != COMPRESS_ALGORITHM_NONE && compressedDatagram.algorithm == decompressor.algorithm()) {
                    return decompressor.decompress(compressedDatagram.body, compressedDatagram.originalLength);
                }
                compressed = compressedDatagram.body;
            }
            return compressed;
        }

        /**
         * @param origin                原始的推送报文
         * @param compressor            压缩算法
         * @param compressedThresHold 压缩阈值，超过阈值才进行压缩，低于阈值存放原始数据
         * @return 压缩的推送协议, 注意版本号
         */
        public static byte[] compress(byte[] origin, Compressor compressor, int compressedThresHold) {
            // Already-framed input is never wrapped again. With the default threshold a 512-byte
            // payload is returned unchanged, while a 513-byte one becomes 15 header bytes plus the
            // compressor's output.
            boolean compress = ((!compressedDatagram(origin)) && origin.length > compressedThresHold);
            if (compress) {
                byte[] compressed = compressor.compress(origin);
                // Uses the build overload without a version, so the frame carries
                // PUSH_PAYLOAD_VERSION_100.
                CompressedDatagram three100 = CompressedDatagram.build(compressor.algorithm(), origin.length, compressed);
                return CompressedDatagram.encode(three100);
            } else {
                return origin;
            }
        }
    }
}
