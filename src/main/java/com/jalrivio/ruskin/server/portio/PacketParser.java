/*
 * Extracts the payload of packets framed by the S and E marker bytes and undoes the escape
 * encoding used inside the frame. getPacketEndIndex locates where a buffered packet ends, and
 * parseFePayload then decodes it.
 */
package com.jalrivio.ruskin.server.portio;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class PacketParser
{
    private static final Logger LOG = Logger.getLogger( PacketParser.class );

    private static final Byte S = 0x53;
    private static final Byte E = 0x45;

    /**
     * Returns "" when S or E is missing or fewer than 6 bytes are present. indexOf finds the first
     * occurrence, so an E before the S (or right after it) also gives "".
     */
    public static String parseFePayload( final List<Byte> packet )
    {
        trace( packet );
        final int sIndex = packet.indexOf( S );
        final int eIndex = packet.indexOf( E );
        if(sIndex < 0 || eIndex < sIndex + 2 || packet.size() < 6) {
            return "";
        }
        // unpack: S [class] [instanceId] [data..] [chksum] E
        final List<Character> unpackedPacket = unpackFEPacket(packet.subList(sIndex + 1, eIndex - 1));
        final StringBuilder stringBuffer = new StringBuilder(Math.max(0, unpackedPacket.size() -3));
        // strip [class] [instanceId]
        unpackedPacket.subList(2, unpackedPacket.size()).forEach(stringBuffer::append);
        return stringBuffer.toString();
    }


    static List<Character> unpackFEPacket(final List<Byte> packet)
    {
        boolean nextByteIsEscaped = false;
        final List<Character> result = new ArrayList<>(packet.size());
        for (int i = 0; i < packet.size(); i++)
        {
            final byte b = packet.get(i);
            final int x = b & 255;
            if(nextByteIsEscaped)
            {
                // The escape byte itself is dropped, and the byte after it is lowered by 0x20, so
                // a stored 0x73 yields the S value 0x53.
                result.add((char)(x - 0x20));
                nextByteIsEscaped = false;
            }
            else if(x == 'X')
            {
                nextByteIsEscaped = true;
            }
            else
            {
                result.add((char)x);
            }
        }
        return result;
    }

    private static void trace( final List<Byte> packet )
    {
        if( LOG.isTraceEnabled() )
        {
            final StringBuilder result = new StringBuilder();
            for(Byte b : packet)
            {
                result.append( String.format( "%02X ", b ) );
            }
            LOG.trace( "FE Response Bytes: " + result.toString() );
        }
    }

    public static int getPacketEndIndex( List<Byte> buffer )
    {
        final int sIndex = buffer.indexOf( S );
        if( sIndex >= 0 )
        {
            // Returns the first E anywhere in the buffer, which can lie before the S. -1 means
            // there is no S at all, or an S with no E.
            return buffer.indexOf( E );
        }
        return -1;
    }
}
