/*
 * Protobuf-lite message classes for step records: StepEntry holds five optional scalar fields, and
 * Steps holds a repeated list of StepEntry. Each PARSER reads tags from a CodedInputStream into a
 * private parsing constructor, while the Builders put messages together field by field.
 * getSerializedSize and writeTo emit only the fields whose presence bit is set in bitField0_. A
 * Steps list is made unmodifiable when a message is parsed or built. The Steps builder copies its
 * list before the first change after sharing it, so built messages never see later additions.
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
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Protobuf-lite messages for the steps backup, carried in SyncRoot field 16:
 * StepEntry { int32 id = 1; int64 begintime = 2; int64 endtime = 3; int32 mode = 4; int32 step = 5; }
 * Steps { repeated StepEntry stepEntry = 1; }
 */
public final class StepsProtos {
    private StepsProtos() {
    }

    /**
     * No extensions are defined, so there is nothing to register.
     */
    public static void registerAllExtensions(ExtensionRegistryLite registry) {
    }

    /**
     * Read-only view shared by StepEntry and its Builder.
     */
    public interface StepEntryOrBuilder extends MessageLiteOrBuilder {
        boolean hasId();

        int getId();

        boolean hasBegintime();

        long getBegintime();

        boolean hasEndtime();

        long getEndtime();

        boolean hasMode();

        int getMode();

        boolean hasStep();

        int getStep();
    }

    /**
     * One row of the steps table. Bits 0 to 4 of bitField0_ record which of id, begintime,
     * endtime, mode and step are present.
     */
    public static final class StepEntry extends GeneratedMessageLite implements StepEntryOrBuilder {
        /**
         * The wire tag is the field number shifted left by three, ORed with wire type 0 for
         * varints: fields 1 to 5 give tags 8, 16, 24, 32 and 40, which the parsing constructor
         * switches on.
         */
        public static final int ID_FIELD_NUMBER = 1;
        public static final int BEGINTIME_FIELD_NUMBER = 2;
        public static final int ENDTIME_FIELD_NUMBER = 3;
        public static final int MODE_FIELD_NUMBER = 4;
        public static final int STEP_FIELD_NUMBER = 5;
        /**
         * Every parseFrom below goes through this parser, which hands the stream to the parsing
         * constructor.
         */
        public static Parser<StepEntry> PARSER = new AbstractParser<StepEntry>() {
            public StepEntry parsePartialFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry)
                    throws InvalidProtocolBufferException {
                return new StepEntry(input, extensionRegistry);
            }
        };
        private static final long serialVersionUID = 0L;
        /**
         * Built with the no-init constructor and zeroed in the static block below, with no
         * presence bits set. mergeFrom compares against this instance by identity.
         */
        private static final StepEntry defaultInstance = new StepEntry(true);

        static {
            defaultInstance.initFields();
        }

        /**
         * For example, an entry with only id and step set has bitField0_ = 1 | 16 = 17.
         */
        private int bitField0_;
        private int id_;
        private long begintime_;
        private long endtime_;
        private int mode_;
        private int step_;
        /**
         * -1 means not yet computed; 1 means initialized.
         */
        private byte memoizedIsInitialized = -1;
        /**
         * -1 means not yet computed. The cached value holds because a built message's fields do
         * not change.
         */
        private int memoizedSerializedSize = -1;

        private StepEntry(CodedInputStream input, ExtensionRegistryLite extensionRegistry)
                throws InvalidProtocolBufferException {
            // Fields start at their zero defaults, so a field missing from the input reads as 0
            // and stays not present.
            initFields();
            boolean done = false;
            try {
                while (!done) {
                    try {
                        // readTag returns 0 at the end of the input, which ends the loop.
                        int tag = input.readTag();
                        switch (tag) {
                            case 0:
                                done = true;
                                break;
                            case 8:
                                bitField0_ |= 1;
                                this.id_ = input.readInt32();
                                break;
                            case 16:
                                bitField0_ |= 2;
                                this.begintime_ = input.readInt64();
                                break;
                            case 24:
                                bitField0_ |= 4;
                                this.endtime_ = input.readInt64();
                                break;
                            case 32:
                                bitField0_ |= 8;
                                this.mode_ = input.readInt32();
                                break;
                            case 40:
                                bitField0_ |= 16;
                                this.step_ = input.readInt32();
                                break;
                            default:
                                // Unknown fields are skipped. A false result, such as at an
                                // end-group tag, stops parsing.
                                if (!parseUnknownField(input, extensionRegistry, tag)) {
                                    done = true;
                                }
                                break;
                        }
                    } catch (InvalidProtocolBufferException e) {
                        // Attaches the partly read entry so that Builder.mergeFrom can keep the
                        // fields read before the error.
                        throw e.setUnfinishedMessage(this);
                    } catch (IOException e2) {
                        // Any other I/O failure is rethrown as a protobuf error that carries the
                        // partial message.
                        throw new InvalidProtocolBufferException(e2.getMessage()).setUnfinishedMessage(this);
                    }
                }
            } finally {
                // Sits in finally, so it also runs when parsing throws.
                makeExtensionsImmutable();
            }
        }

        /**
         * Leaves the fields empty; buildPartial copies them in afterwards.
         */
        private StepEntry(GeneratedMessageLite.Builder builder) {
            super(builder);
        }

        /**
         * Used only for the default instance. Fields keep Java defaults until the static block
         * calls initFields.
         */
        private StepEntry(boolean noInit) {
        }

        public static StepEntry getDefaultInstance() {
            return defaultInstance;
        }

        /**
         * These zeros are what the getters return for a field that is not present.
         */
        private void initFields() {
            this.id_ = 0;
            this.begintime_ = 0L;
            this.endtime_ = 0L;
            this.mode_ = 0;
            this.step_ = 0;
        }

        public static Builder newBuilder() {
            return Builder.create();
        }

        /**
         * Copies only the fields present in prototype.
         */
        public static Builder newBuilder(StepEntry prototype) {
            return newBuilder().mergeFrom(prototype);
        }

        public static StepEntry parseFrom(ByteString data) throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data);
        }

        public static StepEntry parseFrom(byte[] data) throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data);
        }

        public static StepEntry parseFrom(InputStream input) throws InvalidProtocolBufferException {
            return PARSER.parseFrom(input);
        }

        public static StepEntry parseFrom(CodedInputStream input) throws InvalidProtocolBufferException {
            return PARSER.parseFrom(input);
        }

        public StepEntry getDefaultInstanceForType() {
            return defaultInstance;
        }

        public Parser<StepEntry> getParserForType() {
            return PARSER;
        }

        /**
         * getId returns 0 both when the id is absent and when it was sent as 0; only hasId tells
         * the two apart.
         */
        public boolean hasId() {
            return (bitField0_ & 1) == 1;
        }

        public int getId() {
            return this.id_;
        }

        public boolean hasBegintime() {
            return (bitField0_ & 2) == 2;
        }

        public long getBegintime() {
            return this.begintime_;
        }

        public boolean hasEndtime() {
            return (bitField0_ & 4) == 4;
        }

        public long getEndtime() {
            return this.endtime_;
        }

        public boolean hasMode() {
            return (bitField0_ & 8) == 8;
        }

        public int getMode() {
            return this.mode_;
        }

        public boolean hasStep() {
            return (bitField0_ & 16) == 16;
        }

        public int getStep() {
            return this.step_;
        }

        /**
         * Sums, over the present fields, the tag byte plus the varint bytes of the value. For
         * example, an entry with only id = 1 gives 1 + 1 = 2 bytes, while a negative int32 takes
         * 10 value bytes. The result is cached in memoizedSerializedSize.
         */
        public int getSerializedSize() {
            int size = this.memoizedSerializedSize;
            if (size != -1) {
                return size;
            }
            int size2 = 0;
            if ((bitField0_ & 1) == 1) {
                size2 += CodedOutputStream.computeInt32Size(1, this.id_);
            }
            if ((bitField0_ & 2) == 2) {
                size2 += CodedOutputStream.computeInt64Size(2, this.begintime_);
            }
            if ((bitField0_ & 4) == 4) {
                size2 += CodedOutputStream.computeInt64Size(3, this.endtime_);
            }
            if ((bitField0_ & 8) == 8) {
                size2 += CodedOutputStream.computeInt32Size(4, this.mode_);
            }
            if ((bitField0_ & 16) == 16) {
                size2 += CodedOutputStream.computeInt32Size(5, this.step_);
            }
            this.memoizedSerializedSize = size2;
            return size2;
        }

        /**
         * No field is required, so this is always true; the first call just records 1.
         */
        public final boolean isInitialized() {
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

        /**
         * Defers Java serialization to the library's replacement object.
         */
        protected Object writeReplace() throws ObjectStreamException {
            return super.writeReplace();
        }

        /**
         * The size is computed and cached first; it is the same size a parent Steps uses as the
         * length prefix of this entry. Fields are then written in ascending field number, and only
         * those present.
         */
        public void writeTo(CodedOutputStream output) throws IOException {
            getSerializedSize();
            if ((bitField0_ & 1) == 1) {
                output.writeInt32(1, this.id_);
            }
            if ((bitField0_ & 2) == 2) {
                output.writeInt64(2, this.begintime_);
            }
            if ((bitField0_ & 4) == 4) {
                output.writeInt64(3, this.endtime_);
            }
            if ((bitField0_ & 8) == 8) {
                output.writeInt32(4, this.mode_);
            }
            if ((bitField0_ & 16) == 16) {
                output.writeInt32(5, this.step_);
            }
        }

        /**
         * Keeps its own copies of the values and presence bits; buildPartial copies them into a
         * new message.
         */
        public static final class Builder extends GeneratedMessageLite.Builder<StepEntry, Builder> implements StepEntryOrBuilder {
            private int bitField0_;
            private int id_;
            private long begintime_;
            private long endtime_;
            private int mode_;
            private int step_;

            private Builder() {
            }

            private static Builder create() {
                return new Builder();
            }

            /**
             * isInitialized is always true for StepEntry, so the exception below is never reached
             * by this class.
             */
            public StepEntry build() {
                StepEntry result = buildPartial();
                if (result.isInitialized()) {
                    return result;
                }
                throw newUninitializedMessageException(result);
            }

            public StepEntry buildPartial() {
                // Primitives are copied, so later setter calls on the builder do not change the
                // returned message.
                StepEntry result = new StepEntry(this);
                result.id_ = this.id_;
                result.begintime_ = this.begintime_;
                result.endtime_ = this.endtime_;
                result.mode_ = this.mode_;
                result.step_ = this.step_;
                // Masking with 31 (binary 11111) keeps only the five field bits.
                result.bitField0_ = this.bitField0_ & 31;
                return result;
            }

            /**
             * Resets both the values and the presence bits, so a cleared builder builds an entry
             * with nothing set.
             */
            public Builder clear() {
                super.clear();
                this.id_ = 0;
                this.begintime_ = 0L;
                this.endtime_ = 0L;
                this.mode_ = 0;
                this.step_ = 0;
                this.bitField0_ = 0;
                return this;
            }

            /**
             * The copy carries only the fields marked present.
             */
            public Builder clone() {
                return create().mergeFrom(buildPartial());
            }

            public StepEntry getDefaultInstanceForType() {
                return StepEntry.getDefaultInstance();
            }

            public final boolean isInitialized() {
                return true;
            }

            /**
             * The finally merges whatever was parsed, even a partial entry taken from the
             * exception, before the error is rethrown, so the builder keeps the fields read before
             * the failure.
             */
            public Builder mergeFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
                StepEntry parsedMessage = null;
                try {
                    try {
                        parsedMessage = (StepEntry) StepEntry.PARSER.parsePartialFrom(input, extensionRegistry);
                    } catch (InvalidProtocolBufferException e) {
                        parsedMessage = (StepEntry) e.getUnfinishedMessage();
                        throw e;
                    }
                } finally {
                    if (parsedMessage != null) {
                        mergeFrom(parsedMessage);
                    }
                }
                return this;
            }

            public Builder mergeFrom(StepEntry other) {
                // Only present fields overwrite. For example, a builder with id 3 merged with an
                // entry that has only step 7 ends with id 3 and step 7.
                if (other == StepEntry.getDefaultInstance()) {
                    return this;
                }
                if (other.hasId()) {
                    setId(other.getId());
                }
                if (other.hasBegintime()) {
                    setBegintime(other.getBegintime());
                }
                if (other.hasEndtime()) {
                    setEndtime(other.getEndtime());
                }
                if (other.hasMode()) {
                    setMode(other.getMode());
                }
                if (other.hasStep()) {
                    setStep(other.getStep());
                }
                return this;
            }

            public boolean hasId() {
                return (this.bitField0_ & 1) == 1;
            }

            public int getId() {
                return this.id_;
            }

            /**
             * Marks the field present even for 0, so setId(0) is still written.
             */
            public Builder setId(int value) {
                this.bitField0_ |= 1;
                this.id_ = value;
                return this;
            }

            public boolean hasBegintime() {
                return (this.bitField0_ & 2) == 2;
            }

            public long getBegintime() {
                return this.begintime_;
            }

            public Builder setBegintime(long value) {
                this.bitField0_ |= 2;
                this.begintime_ = value;
                return this;
            }

            public boolean hasEndtime() {
                return (this.bitField0_ & 4) == 4;
            }

            public long getEndtime() {
                return this.endtime_;
            }

            public Builder setEndtime(long value) {
                this.bitField0_ |= 4;
                this.endtime_ = value;
                return this;
            }

            public boolean hasMode() {
                return (this.bitField0_ & 8) == 8;
            }

            public int getMode() {
                return this.mode_;
            }

            public Builder setMode(int value) {
                this.bitField0_ |= 8;
                this.mode_ = value;
                return this;
            }

            public boolean hasStep() {
                return (this.bitField0_ & 16) == 16;
            }

            public int getStep() {
                return this.step_;
            }

            public Builder setStep(int value) {
                this.bitField0_ |= 16;
                this.step_ = value;
                return this;
            }
        }
    }

    /**
     * Read-only view shared by Steps and its Builder.
     */
    public interface StepsOrBuilder extends MessageLiteOrBuilder {
        List<StepEntry> getStepEntryList();

        StepEntry getStepEntry(int index);

        int getStepEntryCount();
    }

    /**
     * All rows of the steps table, in the order they were added.
     */
    public static final class Steps extends GeneratedMessageLite implements StepsOrBuilder {
        /**
         * Entries are length-delimited, wire type 2, so the tag is 1 << 3 | 2 = 10.
         */
        public static final int STEPENTRY_FIELD_NUMBER = 1;
        public static Parser<Steps> PARSER = new AbstractParser<Steps>() {
            public Steps parsePartialFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry)
                    throws InvalidProtocolBufferException {
                return new Steps(input, extensionRegistry);
            }
        };
        private static final long serialVersionUID = 0L;
        private static final Steps defaultInstance = new Steps(true);

        static {
            defaultInstance.initFields();
        }

        /**
         * The shared empty list until entries arrive; after parsing it is unmodifiable.
         */
        private List<StepEntry> stepEntry_;
        private byte memoizedIsInitialized = -1;
        private int memoizedSerializedSize = -1;

        private Steps(CodedInputStream input, ExtensionRegistryLite extensionRegistry)
                throws InvalidProtocolBufferException {
            initFields();
            // Bit 1 records that this parse has replaced the shared empty list with its own
            // ArrayList.
            int mutable_bitField0_ = 0;
            boolean done = false;
            try {
                while (!done) {
                    try {
                        int tag = input.readTag();
                        if (tag == 0) {
                            done = true;
                        } else if (tag == 10) {
                            if ((mutable_bitField0_ & 1) != 1) {
                                this.stepEntry_ = new ArrayList<StepEntry>();
                                mutable_bitField0_ |= 1;
                            }
                            // readMessage reads the length prefix and then one entry through
                            // StepEntry.PARSER.
                            this.stepEntry_.add(input.readMessage(StepEntry.PARSER, extensionRegistry));
                        } else if (!parseUnknownField(input, extensionRegistry, tag)) {
                            done = true;
                        }
                    } catch (InvalidProtocolBufferException e) {
                        throw e.setUnfinishedMessage(this);
                    } catch (IOException e2) {
                        throw new InvalidProtocolBufferException(e2.getMessage()).setUnfinishedMessage(this);
                    }
                }
            } finally {
                // Wraps only a list this parse created; otherwise the list stays the immutable
                // empty list from initFields.
                if ((mutable_bitField0_ & 1) == 1) {
                    this.stepEntry_ = Collections.unmodifiableList(this.stepEntry_);
                }
                makeExtensionsImmutable();
            }
        }

        private Steps(GeneratedMessageLite.Builder builder) {
            super(builder);
        }

        private Steps(boolean noInit) {
        }

        public static Steps getDefaultInstance() {
            return defaultInstance;
        }

        private void initFields() {
            this.stepEntry_ = Collections.emptyList();
        }

        public static Builder newBuilder() {
            return Builder.create();
        }

        public static Builder newBuilder(Steps prototype) {
            return newBuilder().mergeFrom(prototype);
        }

        public static Steps parseFrom(ByteString data) throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data);
        }

        public static Steps parseFrom(byte[] data) throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data);
        }

        public static Steps parseFrom(InputStream input) throws InvalidProtocolBufferException {
            return PARSER.parseFrom(input);
        }

        public static Steps parseFrom(CodedInputStream input) throws InvalidProtocolBufferException {
            return PARSER.parseFrom(input);
        }

        public Steps getDefaultInstanceForType() {
            return defaultInstance;
        }

        public Parser<Steps> getParserForType() {
            return PARSER;
        }

        /**
         * Returns the unmodifiable list; new entries go through the builder.
         */
        public List<StepEntry> getStepEntryList() {
            return this.stepEntry_;
        }

        /**
         * An index outside 0 to count - 1 throws from the list.
         */
        public StepEntry getStepEntry(int index) {
            return this.stepEntry_.get(index);
        }

        public int getStepEntryCount() {
            return this.stepEntry_.size();
        }

        /**
         * Each entry costs one tag byte, a varint length, and the entry's own size. An entry with
         * only id = 1 gives 1 + 1 + 2 = 4 bytes.
         */
        public int getSerializedSize() {
            int size = this.memoizedSerializedSize;
            if (size != -1) {
                return size;
            }
            int size2 = 0;
            for (int i = 0; i < this.stepEntry_.size(); i++) {
                size2 += CodedOutputStream.computeMessageSize(1, this.stepEntry_.get(i));
            }
            this.memoizedSerializedSize = size2;
            return size2;
        }

        public final boolean isInitialized() {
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

        /**
         * Computing the size first also caches each entry's size, which writeMessage uses as the
         * length prefix.
         */
        public void writeTo(CodedOutputStream output) throws IOException {
            getSerializedSize();
            for (int i = 0; i < this.stepEntry_.size(); i++) {
                output.writeMessage(1, this.stepEntry_.get(i));
            }
        }

        /**
         * Holds the entries under copy-on-write: the list may be shared with a built message until
         * the first change.
         */
        public static final class Builder extends GeneratedMessageLite.Builder<Steps, Builder> implements StepsOrBuilder {
            /**
             * Bit 1 set means stepEntry_ is this builder's own ArrayList; clear means it may be
             * shared or immutable.
             */
            private int bitField0_;
            private List<StepEntry> stepEntry_ = Collections.emptyList();

            private Builder() {
            }

            private static Builder create() {
                return new Builder();
            }

            /**
             * Copies the current entries into a new ArrayList before the first change, so shared
             * lists are never altered.
             */
            private void ensureStepEntryIsMutable() {
                if ((this.bitField0_ & 1) != 1) {
                    this.stepEntry_ = new ArrayList<StepEntry>(this.stepEntry_);
                    this.bitField0_ |= 1;
                }
            }

            public Steps build() {
                Steps result = buildPartial();
                if (result.isInitialized()) {
                    return result;
                }
                throw newUninitializedMessageException(result);
            }

            /**
             * The builder's list is wrapped and handed to the message, and the ownership bit is
             * cleared. Both then share the list read-only, and the next add on the builder copies
             * it first.
             */
            public Steps buildPartial() {
                Steps result = new Steps(this);
                if ((this.bitField0_ & 1) == 1) {
                    this.stepEntry_ = Collections.unmodifiableList(this.stepEntry_);
                    // -2 is all ones except bit 0, so this clears only the ownership bit.
                    this.bitField0_ &= -2;
                }
                result.stepEntry_ = this.stepEntry_;
                return result;
            }

            public Builder clear() {
                super.clear();
                // Resets to the shared empty list and drops ownership.
                this.stepEntry_ = Collections.emptyList();
                this.bitField0_ &= -2;
                return this;
            }

            public Builder clone() {
                return create().mergeFrom(buildPartial());
            }

            public Steps getDefaultInstanceForType() {
                return Steps.getDefaultInstance();
            }

            public final boolean isInitialized() {
                return true;
            }

            public Builder mergeFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
                Steps parsedMessage = null;
                try {
                    try {
                        parsedMessage = (Steps) Steps.PARSER.parsePartialFrom(input, extensionRegistry);
                    } catch (InvalidProtocolBufferException e) {
                        parsedMessage = (Steps) e.getUnfinishedMessage();
                        throw e;
                    }
                } finally {
                    if (parsedMessage != null) {
                        mergeFrom(parsedMessage);
                    }
                }
                return this;
            }

            /**
             * Appends the other message's entries after the builder's own. If the builder is empty
             * it adopts the other list as is, with ownership cleared, so the next add copies it.
             * For example, 2 entries merged with 3 give 5, in that order.
             */
            public Builder mergeFrom(Steps other) {
                if (other == Steps.getDefaultInstance()) {
                    return this;
                }
                if (!other.stepEntry_.isEmpty()) {
                    if (this.stepEntry_.isEmpty()) {
                        this.stepEntry_ = other.stepEntry_;
                        this.bitField0_ &= -2;
                    } else {
                        ensureStepEntryIsMutable();
                        this.stepEntry_.addAll(other.stepEntry_);
                    }
                }
                return this;
            }

            public List<StepEntry> getStepEntryList() {
                // Wrapped so that callers cannot change the builder's list through the result.
                return Collections.unmodifiableList(this.stepEntry_);
            }

            public StepEntry getStepEntry(int index) {
                return this.stepEntry_.get(index);
            }

            public int getStepEntryCount() {
                return this.stepEntry_.size();
            }

            public Builder addStepEntry(StepEntry value) {
                // Null entries are rejected before the list is touched.
                if (value == null) {
                    throw new NullPointerException();
                }
                ensureStepEntryIsMutable();
                this.stepEntry_.add(value);
                return this;
            }

            public Builder addStepEntry(StepEntry.Builder builderForValue) {
                ensureStepEntryIsMutable();
                // Builds the nested builder at this point; later changes to that builder do not
                // affect the added entry.
                this.stepEntry_.add(builderForValue.build());
                return this;
            }

            /**
             * Drops all entries by pointing back to the shared empty list without ownership.
             */
            public Builder clearStepEntry() {
                this.stepEntry_ = Collections.emptyList();
                this.bitField0_ &= -2;
                return this;
            }
        }
    }
}
