/*
 * Pairs a one-byte code and a string index with a text command, and gives the command's binary
 * size, its ISO-8859-1 bytes and a JSON form. Equality and hashing both cover all three fields.
 */
package com.jalrivio.ruskin.data.logger2.factory.configurationtable;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.nio.charset.StandardCharsets;
import java.util.Objects;

public class UVDeviceTranslatorCommand {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    private byte code = 0x00;
    private byte index = 0x00;

    private String command = "";

    /**
     * Leaves the index at 0 and the command empty, so calculateSizeInBytes returns 2.
     */
    public UVDeviceTranslatorCommand(byte code){
        this.code = code;
    }

    public UVDeviceTranslatorCommand(byte code, byte index, String command){
        this.code = code;
        this.index = index;
        this.command = command;
    }

    /**
     * Two bytes for code and index plus one per char of the command, so "ABC" gives 2 + 3 = 5.
     */
    public int calculateSizeInBytes(){
        return (2 + command.length());
    }

    /**
     * Equal when code, index and command match.
     */
    @Override
    public boolean equals(Object obj) {
        if(obj == null || (getClass() != obj.getClass())){
            return false;
        }

        final var other = (UVDeviceTranslatorCommand) obj;
        return code == other.code && index == other.index && Objects.equals(command, other.command);
    }

    public byte getCode(){
        return code;
    }

    public String getCommand(){
        return command;
    }

    public byte getStringIndex(){
        return index;
    }

    /**
     * getBytes replaces chars that ISO-8859-1 cannot encode with '?', so the result is always a
     * byte array even for wider text.
     */
    public byte[] getTextBytes(){
        return command.getBytes(StandardCharsets.ISO_8859_1);
    }

    @Override
    public int hashCode(){
        return Objects.hash(
            code,
            index,
            command
        );
    }

    public void setCommand(String command){
        this.command = command;
    }

    public void setStringIndex(byte index){
        this.index = index;
    }

    public JsonNode toJsonNode(){
        final var root = MAPPER.createObjectNode();

        // Code and index are widened to 0 to 255, so values above 127 do not appear negative.
        root.put("code", Byte.toUnsignedInt(code));
        root.put("index", Byte.toUnsignedInt(index));
        root.put("command", command);

        return root;
    }
}
