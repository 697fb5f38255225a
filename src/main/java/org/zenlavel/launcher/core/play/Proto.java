/*
 * Encodes and decodes the protocol buffers wire format by hand. Writer appends tag-prefixed fields
 * to an in-memory buffer, and a nested message is built in its own Writer and then embedded as
 * length-delimited bytes. Message.parse splits a byte array into a flat list of Field records in
 * wire order. Varint and fixed values are kept as longs, and length-delimited payloads as copied
 * byte arrays. Accessors look fields up by number, and nested payloads are only parsed when
 * message, messages or path asks for them.
 */
package org.zenlavel.launcher.core.play;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

final class Proto {
    /**
     * Wire type numbers held in the low three bits of every tag; group start (3) and group end (4)
     * appear as literals in the parser instead.
     */
    private static final int VARINT = 0;
    private static final int FIXED64 = 1;
    private static final int BYTES = 2;
    private static final int FIXED32 = 5;

    private Proto() {
    }

    public static final class Writer {
        private final ByteArrayOutputStream out = new ByteArrayOutputStream();

        public Writer bool(int field, boolean value) {
            // A false value is still written, as a varint 0, unlike a null string, which writes
            // nothing.
            return int64(field, value ? 1 : 0);
        }

        public Writer bytes(int field, byte[] value) {
            // The layout is tag, then a varint byte count, then the raw bytes; for example field 2
            // holding three bytes begins 0x12 0x03.
            tag(field, BYTES);
            varint(value.length);
            out.write(value, 0, value.length);
            return this;
        }

        public Writer int64(int field, long value) {
            tag(field, VARINT);
            // Negative values are treated as unsigned 64-bit by varint, so they always take ten
            // bytes.
            varint(value);
            return this;
        }

        public Writer message(int field, Writer nested) {
            // The nested writer's bytes are copied at this call, so fields added to it afterwards
            // are not included.
            return bytes(field, nested.toByteArray());
        }

        public Writer string(int field, String value) {
            // A null string produces no field at all, so the reader sees it as absent rather than
            // empty.
            if (value == null) return this;
            return bytes(field, value.getBytes(StandardCharsets.UTF_8));
        }

        public Writer strings(int field, Iterable<String> values) {
            // Null and empty entries are skipped, so an empty element never produces a field.
            for (String value : values) if (value != null && !value.isEmpty()) string(field, value);
            return this;
        }

        public byte[] toByteArray() {
            return out.toByteArray();
        }

        private void tag(int field, int wireType) {
            // Field number shifted left three bits, with the wire type below it; for example field
            // 1 as a varint gives tag 0x08 and field 3 as bytes gives 0x1A.
            varint(((long) field << 3) | wireType);
        }

        private void varint(long value) {
            // Seven bits per byte, lowest group first, with the high bit set while more remain;
            // 300 becomes 0xAC 0x02. The unsigned shift lets the loop end for negative values.
            while ((value & ~0x7fL) != 0) {
                out.write((int) ((value & 0x7fL) | 0x80L));
                value >>>= 7;
            }
            out.write((int) value);
        }
    }

    /**
     * One decoded field: either value holds varint or fixed data and bytes is null, or bytes holds
     * the length-delimited payload and value is 0.
     */
    public static final class Field {
        final int number;
        final long value;
        final byte[] bytes;

        public Field(int number, long value, byte[] bytes) {
            this.number = number;
            this.value = value;
            this.bytes = bytes;
        }
    }

    public static final class Message {
        private final List<Field> fields = new ArrayList<>();

        public static Message parse(byte[] data) throws PlayException {
            try {
                return parse(data, 0, data.length);
            } catch (RuntimeException e) {
                throw new PlayException(PlayException.Kind.MALFORMED, "Malformed response from Google Play", e);
            }
        }

        public boolean bool(int field) {
            // Absent fields read as 0 and false, so has is needed to tell a missing field from an
            // explicit zero; with repeated numbers the first occurrence is used.
            return int64(field) != 0;
        }

        public boolean has(int field) {
            return first(field) != null;
        }

        public long int64(int field) {
            Field f = first(field);
            return f == null ? 0 : f.value;
        }

        public Message message(int field) {
            Field f = first(field);
            // A missing or non-bytes field gives an empty Message rather than null, so path can
            // chain through absent levels and end in default reads.
            return f == null || f.bytes == null
                    ? new Message()
                    : parse(f.bytes, 0, f.bytes.length);
        }

        public List<Message> messages(int field) {
            List<Message> out = new ArrayList<>();
            for (Field f : fields) {
                // Every length-delimited occurrence is parsed, in wire order; varint entries with
                // the same number are left out.
                if (f.number == field && f.bytes != null) {
                    out.add(parse(f.bytes, 0, f.bytes.length));
                }
            }
            return out;
        }

        public Message path(int... fieldNumbers) {
            Message current = this;
            // For example path(1, 2, 4) is message(1).message(2).message(4).
            for (int field : fieldNumbers) {
                current = current.message(field);
            }
            return current;
        }

        public String string(int field) {
            Field f = first(field);
            return f == null || f.bytes == null
                    ? ""
                    : new String(f.bytes, StandardCharsets.UTF_8);
        }

        private Field first(int field) {
            for (Field f : fields) if (f.number == field) return f;
            return null;
        }

        private static Message parse(byte[] data, int offset, int end) {
            Message m = new Message();
            // The cursor lives in a one-element array so readVarint and skipGroup can advance it
            // in place.
            final int[] p = new int[]{offset};
            while (p[0] < end) {
                long tag = readVarint(data, p, end);
                int fieldNumber = (int) (tag >>> 3);
                int wireType = (int) (tag & 7);
                switch (wireType) {
                    case VARINT:
                        m.fields.add(new Field(fieldNumber, readVarint(data, p, end), null));
                        break;
                    case FIXED64: {
                        require(p[0] + 8 <= end);
                        long value = 0;
                        for (int i = 7; i >= 0; i--) {
                            // Little-endian: byte 7 is shifted in first, so byte 0 ends up lowest.
                            value = (value << 8) | (data[p[0] + i] & 0xffL);
                        }
                        p[0] += 8;
                        m.fields.add(new Field(fieldNumber, value, null));
                        break;
                    }
                    case BYTES: {
                        long raw = readVarint(data, p, end);
                        // The length is checked as a long against the remaining span before the
                        // int cast, so a huge length fails as truncated instead of allocating.
                        require(raw >= 0 && p[0] + raw <= end);
                        int length = (int) raw;
                        byte[] copy = new byte[length];
                        System.arraycopy(data, p[0], copy, 0, length);
                        p[0] += length;
                        m.fields.add(new Field(fieldNumber, 0, copy));
                        break;
                    }
                    // The group's contents are consumed up to the matching end tag and add no
                    // Field, so has reports the group number as absent.
                    case 3:
                        skipGroup(data, p, end, fieldNumber);
                        break;
                    case FIXED32:
                        require(p[0] + 4 <= end);
                        long value32 = 0;
                        for (int shift = 24; shift >= 0; shift -= 8) {
                            // Little-endian: shift / 8 takes byte 3 for bits 24 to 31, down to
                            // byte 0 for bits 0 to 7, and the result stays unsigned in the long.
                            value32 |= ((long) data[p[0] + (shift / 8)] & 0xffL) << shift;
                        }
                        p[0] += 4;
                        m.fields.add(new Field(fieldNumber, value32, null));
                        break;
                    // Wire types 4, 6 and 7 end up here, so a stray end-group tag outside a group
                    // is rejected.
                    default:
                        throw new IllegalArgumentException("Unsupported wire type " + wireType);
                }
            }
            return m;
        }

        private static long readVarint(byte[] data, int[] p, int end) {
            long value = 0;
            // At most ten bytes are read, for shifts 0 through 63; a continuation bit still set on
            // the tenth byte is an error.
            for (int shift = 0; shift < 64; shift += 7) {
                require(p[0] < end);
                int b = data[p[0]++] & 0xff;
                value |= (long) (b & 0x7f) << shift;
                if ((b & 0x80) == 0) return value;
            }
            throw new IllegalArgumentException("Varint too long");
        }

        private static void skipGroup(byte[] data, int[] p, int end, int groupField) {
            while (true) {
                long tag = readVarint(data, p, end);
                int fieldNumber = (int) (tag >>> 3);
                int wireType = (int) (tag & 7);
                // Only the end tag whose number matches the open group closes it; inner groups
                // recurse and close their own.
                if (wireType == 4 && fieldNumber == groupField) return;
                switch (wireType) {
                    case VARINT:
                        readVarint(data, p, end);
                        break;
                    case FIXED64:
                        p[0] += 8;
                        break;
                    case BYTES: {
                        long length = readVarint(data, p, end);
                        p[0] += (int) length;
                        break;
                    }
                    case 3:
                        skipGroup(data, p, end, fieldNumber);
                        break;
                    case FIXED32:
                        p[0] += 4;
                        break;
                    default:
                        throw new IllegalArgumentException("Unsupported wire type " + wireType);
                }
                // Fixed and length-delimited skips move the cursor first, so an overrun is caught
                // after the jump.
                require(p[0] <= end);
            }
        }

        private static void require(boolean condition) {
            if (!condition) throw new IllegalArgumentException("Truncated message");
        }
    }
}
