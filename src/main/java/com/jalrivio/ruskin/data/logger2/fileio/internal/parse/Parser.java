/*
 * Base for binary record parsers: a subclass fills fields in file order and sets length, then
 * parse reads each field from the stream and stores its values under the field name in items. get
 * then fetches a single number from items by a dotted, indexed path. matches lets a caller test a
 * stream before choosing this parser, and postParse lets a subclass read what follows the fields.
 */
package com.jalrivio.ruskin.data.logger2.fileio.internal.parse;

import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class Parser {

    /**
     * Each match is one path element, a name of letters and digits with an optional [n] index and
     * an optional trailing dot; for "a.b[2]" it finds "a" then "b[2]".
     */
    final static String regex = "(?<element>(?<name>[a-zA-Z0-9]+)(?:\\[(?<index>\\d+)\\])?)(?:\\.)?";
    final static Pattern pattern = Pattern.compile(regex);

    protected List<Field> fields = new ArrayList<>();
    private Map<String, Object> items = new HashMap<>();
    protected int offset = 0;
    /**
     * Upper bound for the bytes a parse may need; left at 0, every non-optional field with data
     * fails its length check.
     */
    protected int length = 0;
    protected boolean binary = true;

    public Parser() {
        this(true);
    }

    public Parser(boolean binary) {
        this.binary = binary;
    }

    public abstract boolean matches(InputStream in) throws IOException;

    public int parse(InputStream in) throws IOException, ParseException {

        if (!binary) throw new IllegalArgumentException("Fields represent binary data -- " +
                "stream must support the DataInput interface.");

        LittleEndianDataInputStream data = new LittleEndianDataInputStream(in);
        // Counts bytes from the start of this call; it shadows the offset field, which this method
        // leaves unchanged.
        int offset = 0;

        for (Field field : fields) {
            // Fields run in list order, so a field used as another's repeatField must come earlier
            // in the list.
            offset += field.parse(offset, this.length, data);
            // no values are stored as "", a single value directly, several as the list
            getItems().put(field.name,
                    (field.values.isEmpty() ? "" : (field.values.size() == 1 ? field.values.get(0) : field.values)));
        }

        // postParse receives the raw stream rather than the wrapper, and its byte count is added
        // to the total.
        offset += postParse(in);
        return offset;
    }

    protected int postParse(InputStream in) throws IOException, ParseException {
        return 0;
    }

    public Number get(String key) {

        Matcher matcher = pattern.matcher(key);
        Object object = getItems();

        while (matcher.find()) {
            String name = matcher.group("name");
            String index = matcher.group("index");
            if (!(object instanceof Map)) {
                throw new IllegalArgumentException("Cannot load item: " + name);
            }
            // Example: "temp[1]" takes items.get("temp"), which must be a List, then element 1. A
            // missing name gives null, which then fails the Map, List or Number check.
            object = ((Map)object).get(name);
            if (index != null) {
                if (!(object instanceof List)) {
                    throw new IllegalArgumentException("Cannot index item: " + name);
                }
                object = ((List)object).get(Integer.parseInt(index));
            }
        }

        // A field stored as "", or a list fetched without an index, ends here as a non-Number and
        // is rejected.
        if (!(object instanceof Number))
            throw new IllegalArgumentException("Item is not a terminal value: " + key);

        return (Number)object;
    }

    public Map<String,Object> getItems() {
        return items;
    }

    public void setItems(Map<String,Object> items) {
        this.items = items;
    }

    public final boolean isBinary() {
        return binary;
    }

}
