/*
 * Defines a protobuf-lite message with a single optional nested field, steps, at field number 16,
 * plus its builder and parser. Parsing runs through PARSER into the stream constructor, which
 * fills the field and sets bit 0 of bitField0_ to record that it is present; serialization writes
 * the field only when that bit is set. The builder mirrors the same field and bit, and
 * buildPartial copies both into a new message. An immutable default instance, whose steps is the
 * Steps default, stands for an empty message and short-circuits merges.
 */
package com.miui.powerkeeper.backup;

import com.google.protobuf.AbstractParser;
import com.google.protobuf.ByteString;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.GeneratedMessageLite;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.MessageLiteOrBuilder;
import com.google.protobuf.Parser;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectStreamException;

public final class SyncRootProtos {
    private SyncRootProtos() {
    }

    public static void registerAllExtensions(ExtensionRegistryLite registry) {
    }

    public interface SyncRootOrBuilder extends MessageLiteOrBuilder {
        StepsProtos.Steps getSteps();

        boolean hasSteps();
    }

    public static final class SyncRoot extends GeneratedMessageLite implements SyncRootOrBuilder {
        public static final int STEPS_FIELD_NUMBER = 16;
        /**
         * Each parse builds a new message through the stream constructor; the static parseFrom and
         * parseDelimitedFrom methods all delegate here.
         */
        public static Parser<SyncRoot> PARSER = new AbstractParser<SyncRoot>() {
            public SyncRoot parsePartialFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry)
                    throws InvalidProtocolBufferException {
                return new SyncRoot(input, extensionRegistry);
            }
        };
        private static final long serialVersionUID = 0L;
        /**
         * Created through the no-init constructor and then given field defaults in the static
         * block below, so getSteps on it returns the Steps default rather than null.
         */
        private static final SyncRoot defaultInstance = new SyncRoot(true);

        static {
            defaultInstance.initFields();
        }

        /**
         * Bit 0 records whether steps was present; no other bits are used.
         */
        private int bitField0_;
        private StepsProtos.Steps steps_;
        /**
         * Both caches use -1 to mean not yet computed.
         */
        private byte memoizedIsInitialized = -1;
        private int memoizedSerializedSize = -1;

        /**
         * Reads tags until end of input (tag 0) or until parseUnknownField returns false, which
         * also ends the loop. Tags other than the steps tag go to parseUnknownField. Any failure
         * is rethrown as InvalidProtocolBufferException carrying this partly filled message, which
         * Builder.mergeFrom uses to keep what was read.
         */
        private SyncRoot(CodedInputStream input, ExtensionRegistryLite extensionRegistry)
                throws InvalidProtocolBufferException {
            initFields();
            boolean done = false;
            try {
                while (!done) {
                    try {
                        int next = input.readTag();
                        if (next == 0) {
                            done = true;
                        } else if (next == 130) {
                            StepsProtos.Steps.Builder subBuilder = null;
                            if ((bitField0_ & 1) == 1) {
                                subBuilder = this.steps_.toBuilder();
                            }
                            this.steps_ = (StepsProtos.Steps) input.readMessage(StepsProtos.Steps.PARSER, extensionRegistry);
                            if (subBuilder != null) {
                                subBuilder.mergeFrom(this.steps_);
                                this.steps_ = subBuilder.buildPartial();
                            }
                            bitField0_ |= 1;
                        } else if (!parseUnknownField(input, extensionRegistry, next)) {
                            done = true;
                        }
                    } catch (InvalidProtocolBufferException e) {
                        throw e.setUnfinishedMessage(this);
                    } catch (IOException e2) {
                        throw new InvalidProtocolBufferException(e2.getMessage()).setUnfinishedMessage(this);
                    }
                }
            } finally {
                // Runs on success and failure alike, so even a partial message handed out in an
                // exception has its extensions made immutable.
                makeExtensionsImmutable();
            }
        }

        private SyncRoot(GeneratedMessageLite.Builder builder) {
            super(builder);
        }

        /**
         * Leaves steps_ null; only the default instance uses this, and its static block fills the
         * field right after.
         */
        private SyncRoot(boolean noInit) {
        }

        public static SyncRoot getDefaultInstance() {
            return defaultInstance;
        }

        private void initFields() {
            this.steps_ = StepsProtos.Steps.getDefaultInstance();
        }

        public static Builder newBuilder() {
            return Builder.create();
        }

        public static Builder newBuilder(SyncRoot prototype) {
            return newBuilder().mergeFrom(prototype);
        }

        public static SyncRoot parseDelimitedFrom(InputStream input) throws InvalidProtocolBufferException {
            return PARSER.parseDelimitedFrom(input);
        }

        public static SyncRoot parseDelimitedFrom(InputStream input, ExtensionRegistryLite extensionRegistry)
                throws InvalidProtocolBufferException {
            return PARSER.parseDelimitedFrom(input, extensionRegistry);
        }

        public static SyncRoot parseFrom(ByteString data) throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data);
        }

        public static SyncRoot parseFrom(ByteString data, ExtensionRegistryLite extensionRegistry)
                throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data, extensionRegistry);
        }

        public static SyncRoot parseFrom(CodedInputStream input) throws InvalidProtocolBufferException {
            return PARSER.parseFrom(input);
        }

        public static SyncRoot parseFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry)
                throws InvalidProtocolBufferException {
            return PARSER.parseFrom(input, extensionRegistry);
        }

        public static SyncRoot parseFrom(InputStream input) throws InvalidProtocolBufferException {
            return PARSER.parseFrom(input);
        }

        public static SyncRoot parseFrom(InputStream input, ExtensionRegistryLite extensionRegistry)
                throws InvalidProtocolBufferException {
            return PARSER.parseFrom(input, extensionRegistry);
        }

        public static SyncRoot parseFrom(byte[] data) throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data);
        }

        public static SyncRoot parseFrom(byte[] data, ExtensionRegistryLite extensionRegistry)
                throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data, extensionRegistry);
        }

        public SyncRoot getDefaultInstanceForType() {
            return defaultInstance;
        }

        public Parser<SyncRoot> getParserForType() {
            return PARSER;
        }

        /**
         * Memoized after the first call, which holds because a message's fields are only set while
         * it is being constructed or built. With steps absent the size is 0; otherwise it is the
         * tag, length prefix and nested message size as computed by CodedOutputStream.
         */
        public int getSerializedSize() {
            int size = this.memoizedSerializedSize;
            if (size != -1) {
                return size;
            }
            int size2 = 0;
            if ((bitField0_ & 1) == 1) {
                size2 = 0 + CodedOutputStream.computeMessageSize(16, this.steps_);
            }
            this.memoizedSerializedSize = size2;
            return size2;
        }

        public StepsProtos.Steps getSteps() {
            return this.steps_;
        }

        public boolean hasSteps() {
            return (bitField0_ & 1) == 1;
        }

        public final boolean isInitialized() {
            // No field is required, so the first call caches 1 and every call reports true.
            byte isInitialized = this.memoizedIsInitialized;
            if (isInitialized == -1) {
                this.memoizedIsInitialized = (byte) 1;
                return true;
            }
            return isInitialized == 1;
        }

        public Builder newBuilderForType() {
            return newBuilder();
        }

        public Builder toBuilder() {
            return newBuilder(this);
        }

        protected Object writeReplace() throws ObjectStreamException {
            return super.writeReplace();
        }

        public void writeTo(CodedOutputStream output) throws IOException {
            // Ensures the serialized size is computed and cached before any bytes are written.
            getSerializedSize();
            if ((bitField0_ & 1) == 1) {
                output.writeMessage(16, this.steps_);
            }
        }

        public static final class Builder extends GeneratedMessageLite.Builder<SyncRoot, Builder> implements SyncRootOrBuilder {
            /**
             * Same presence bit as in the message; steps_ starts at the Steps default rather than
             * null.
             */
            private int bitField0_;
            private StepsProtos.Steps steps_ = StepsProtos.Steps.getDefaultInstance();

            private Builder() {
                maybeForceBuilderInitialization();
            }

            private static Builder create() {
                return new Builder();
            }

            private void maybeForceBuilderInitialization() {
            }

            public SyncRoot build() {
                SyncRoot result = buildPartial();
                if (result.isInitialized()) {
                    return result;
                }
                throw newUninitializedMessageException(result);
            }

            /**
             * Does not check initialization; it shares the current steps_ reference with the new
             * message and copies only bit 0 of the presence field.
             */
            public SyncRoot buildPartial() {
                SyncRoot result = new SyncRoot(this);
                int from_bitField0_ = bitField0_;
                int to_bitField0_ = (from_bitField0_ & 1) == 1 ? 1 : 0;
                result.steps_ = this.steps_;
                result.bitField0_ = to_bitField0_;
                return result;
            }

            public Builder clear() {
                super.clear();
                this.steps_ = StepsProtos.Steps.getDefaultInstance();
                // -2 is all ones except bit 0, so this clears only the presence bit for steps.
                this.bitField0_ &= -2;
                return this;
            }

            public Builder clearSteps() {
                this.steps_ = StepsProtos.Steps.getDefaultInstance();
                this.bitField0_ &= -2;
                return this;
            }

            public Builder clone() {
                // Copies by building a partial message from this builder and merging it into a
                // fresh one.
                return create().mergeFrom(buildPartial());
            }

            public SyncRoot getDefaultInstanceForType() {
                return SyncRoot.getDefaultInstance();
            }

            public StepsProtos.Steps getSteps() {
                return this.steps_;
            }

            public boolean hasSteps() {
                return (this.bitField0_ & 1) == 1;
            }

            public final boolean isInitialized() {
                return true;
            }

            /**
             * When parsing fails part way, the finally block still merges the unfinished message
             * into this builder before the exception propagates, so whatever was read is kept.
             */
            public Builder mergeFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
                SyncRoot parsedMessage = null;
                try {
                    try {
                        parsedMessage = (SyncRoot) SyncRoot.PARSER.parsePartialFrom(input, extensionRegistry);
                    } catch (InvalidProtocolBufferException e) {
                        parsedMessage = (SyncRoot) e.getUnfinishedMessage();
                        throw e;
                    }
                } finally {
                    if (parsedMessage != null) {
                        mergeFrom(parsedMessage);
                    }
                }
                return this;
            }

            public Builder mergeFrom(SyncRoot other) {
                // Merging the shared default instance is a no-op; an identity check suffices
                // because there is a single default.
                if (other == SyncRoot.getDefaultInstance()) {
                    return this;
                }
                if (other.hasSteps()) {
                    mergeSteps(other.getSteps());
                }
                return this;
            }

            public Builder mergeSteps(StepsProtos.Steps value) {
                // Merges field by field only when this builder already holds a non-default steps;
                // otherwise the incoming value simply replaces it. For example, merging into a
                // fresh builder just stores value, while a second merge combines the two.
                if ((this.bitField0_ & 1) == 1 && this.steps_ != StepsProtos.Steps.getDefaultInstance()) {
                    this.steps_ = StepsProtos.Steps.newBuilder(this.steps_).mergeFrom(value).buildPartial();
                } else {
                    this.steps_ = value;
                }
                this.bitField0_ |= 1;
                return this;
            }

            public Builder setSteps(StepsProtos.Steps.Builder builderForValue) {
                // Calls build on the nested builder, so any initialization check in Steps applies
                // and can throw here.
                this.steps_ = builderForValue.build();
                this.bitField0_ |= 1;
                return this;
            }

            public Builder setSteps(StepsProtos.Steps value) {
                if (value != null) {
                    this.steps_ = value;
                    this.bitField0_ |= 1;
                    return this;
                }
                // Throwing null raises a NullPointerException, so a null value is rejected and
                // leaves the builder unchanged.
                throw null;
            }
        }
    }
}
