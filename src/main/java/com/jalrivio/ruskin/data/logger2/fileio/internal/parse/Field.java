/*
 * Describes one binary field of a record and reads it: a datatype, a count of items per repeat,
 * and optionally another Field whose first parsed value gives the repeat count. parse checks the
 * bytes needed against the record length, reads each item through read, checks it with the
 * Validator and appends it to values, returning the bytes consumed. sizeof gives the per-item
 * width that both the bound check and the byte count use. A field that serves as another's
 * repeatField must be parsed first so that its values hold an entry.
 */
package com.jalrivio.ruskin.data.logger2.fileio.internal.parse;

import java.io.DataInput;
import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

public final class Field {

    /**
     * Accepts every value, so fields built without a validator never reject data.
     */
    private static final Validator emptyValidator = v -> true;

    final String name;
    final int size;
    /**
     * When set, its first parsed value multiplies size; null means one repeat.
     */
    final Field repeatField;
    /**
     * Filled by parse and read by Parser and by fields that use this one as a repeat count; parse
     * appends and never clears it, so parsing twice keeps the values of both runs.
     */
    final List<Number> values = new ArrayList<Number>();
    final Class<?> datatype;
    /**
     * Only skips the length check in parse; the values are still read.
     */
    final boolean optional;
    final Validator validator;

    public Field(String name, Class<?> datatype) {
        this(name, datatype, 1, null, emptyValidator, false);
    }

    public Field(String name, Class<?> datatype, boolean optional) {
        this(name, datatype, 1, null, emptyValidator, optional);
    }

    public Field(String name, Class<?> datatype, int size) {
        this(name, datatype, size, null, emptyValidator, false);
    }

    public Field(String name, Class<?> datatype, int size, boolean optional) {
        this(name, datatype, size, null, emptyValidator, optional);
    }

    public Field(String name, Class<?> datatype, int size, Field repeatField) {
        this(name, datatype, size, repeatField, emptyValidator, false);
    }

    public Field(String name, Class<?> datatype, int size, Field repeatField, boolean optional) {
        this(name, datatype, size, repeatField, emptyValidator, optional);
    }

    public Field(String name, Class<?> datatype, int size, Field repeatField,
            Validator validator, boolean optional) {
        this.name = name;
        this.datatype = datatype;
        this.size = size;
        this.repeatField = repeatField;
        this.validator = validator;
        this.optional = optional;
    }

    public Field(String name, Class<?> datatype, Validator validator) {
        this(name, datatype, 1, null, validator, false);
    }

    public int parse(int offset, int length, DataInput di) throws ParseException, IOException {
        int repeatCount = 1;
        int count = 0;

        if (repeatField != null) {
            // Takes the first value only; if repeatField has not been parsed yet its list is empty
            // and get(0) throws IndexOutOfBoundsException.
            repeatCount = repeatField.values.get(0).intValue();
        }

        // Example: an int field of size 3 with a repeat count of 2 needs 2*3*4 = 24 bytes, so at
        // offset 10 with length 30 it throws, since 34 > 30, unless optional.
        if (offset + repeatCount * size * sizeof() > length && !optional) {
            throw new ParseException("Cannot parse " + name + " since required data exceeds length.", offset);
        }

        for (int i=0; i < repeatCount; i++) {
            for (int j=0; j < size; j++) {
                Number item = read(di);
                if (!validator.validate(item)) throw new IllegalArgumentException("Value of " + name
                        + " is not valid [" + item + "]");
                values.add(item);
                // Adds the item width rather than one per item, so the result is in bytes and the
                // caller can add it to its offset.
                count += sizeof();
            }
        }

        return count;
    }

    /**
     * Byte order comes from the DataInput. The three integer types are read as unsigned, so an int
     * of all one bits becomes the Long 4294967295, a short reaches 65535 and a byte 255 as
     * Integer, while long, float and double keep their sign.
     */
    public Number read(DataInput di) throws IOException {
        if (datatype == null) {
            throw new NullPointerException();
        } else if (datatype == int.class || datatype == Integer.class) {
            return ((long)di.readInt() & 0xffffffffL);
        } else if (datatype == short.class || datatype == Short.class) {
            return di.readUnsignedShort();
        } else if (datatype == byte.class || datatype == Byte.class) {
            return di.readUnsignedByte();
        } else if (datatype == long.class || datatype == Long.class) {
            return di.readLong();
        } else if (datatype == float.class || datatype == Float.class) {
            return di.readFloat();
        } else if (datatype == double.class || datatype == Double.class) {
            return di.readDouble();
        } else {
            throw new IllegalArgumentException("Datatype of field is not a recognized primitive.");
        }
    }

    /**
     * Must stay in step with read, since parse uses it both for the bound check and for the
     * returned byte count; primitive and boxed class objects map to the same width.
     */
    public int sizeof() {
        if (datatype == null) {
            throw new NullPointerException();
        } else if (datatype == byte.class || datatype == Byte.class) {
            return 1;
        } else if (datatype == short.class || datatype == Short.class) {
            return 2;
        } else if (datatype == int.class || datatype == Integer.class) {
            return 4;
        } else if (datatype == long.class || datatype == Long.class) {
            return 8;
        } else if (datatype == float.class || datatype == Float.class) {
            return 4;
        } else if (datatype == double.class || datatype == Double.class) {
            return 8;
        } else {
            throw new IllegalArgumentException("Datatype of field is not a recognized primitive.");
        }
    }

}
