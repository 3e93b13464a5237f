package com.ralvinia.smartcircle.tlv;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.util.Arrays;

/**
 * Decodes TLV records: a two-byte big-endian tag, then a size byte. A size byte up to 128 is the
 * size itself; 0x81 to 0x84 mean the size follows on one to four big-endian bytes. Example: 00 05
 * 82 01 00 is tag 5 with 256 data bytes.
 */
public class TLVParser {
    public interface TagParser {
        /**
         * Reads a secondary TLV tag.
         *
         * @param addr The IP address of the message source.
         * @param tag The tag.
         * @param length The length of the data array.
         * @param data The tag data.  May be <code>null</code> if length is zero.
         */
        void parseTag(InetAddress addr, int tag, int length, byte []data);
    }

    public interface TransactionTagParser {
        /**
         * Reads a secondary TLV transaction tag.
         *
         * @param addr The IP address of the message source.
         * @param tag The tag.
         * @param length The length of the data array.
         * @param data The tag data.
         *
         * @return An array containing the response tag(s).
         */
        byte [] parseTag(InetAddress addr, int tag, int length, byte []data);
    }

    /**
     * Reads exactly one tag from the stream and writes the parser's reply to response. Level
     * appears only in error messages.
     */
    public static void parseTLV(InetAddress addr, InputStream packet, OutputStream response, int level, TransactionTagParser parser) throws Exception {
        int byte1, byte2, byte3;

        byte1 = packet.read(); byte2 = packet.read(); byte3 = packet.read();

        if(byte1 == -1 || byte2 == -1 || byte3 == -1) {
            throw new TLVException("Packet too short (level " + level + ").");
        }

        // Example: header bytes 01 02 give tag 0x0102.
        int tagValue = ((byte1 & 0xff) << 8) + (byte2 & 0xff);
        int tagSize = byte3 & 0xff;


        // Three byte tag header has been read from the packet.
        if(tagSize > 128) {
            // Size is encoded on two or more bytes
            if(tagSize == 129) {
                // Size is on the next byte
                byte1 = packet.read();
                if(byte1 == -1) {
                    throw new TLVException("Packet too short (level " + level + ").");
                }

                tagSize = byte1 & 0xff;
            } else if(tagSize == 130) {
                // Size is on the next two bytes
                byte1 = packet.read(); byte2 = packet.read();

                if(byte1 == -1 || byte2 == -1) {
                    throw new TLVException("Packet too short (level " + level + ").");
                }

                tagSize = ((byte1 & 0xff) << 8) + (byte2 & 0xff);
            } else if(tagSize == 131) {
                // Size is on the next three bytes
                byte1 = packet.read(); byte2 = packet.read(); byte3 = packet.read();

                if(byte1 == -1 || byte2 == -1 || byte3 == -1) {
                    throw new TLVException("Packet too short (level " + level + ").");
                }

                tagSize = ((byte1 & 0xff) << 16) + ((byte2 & 0xff) << 8) + (byte3 & 0xff);
            } else if(tagSize == 132) {
                // Size is on the next four bytes
                byte1 = packet.read(); byte2 = packet.read(); byte3 = packet.read();
                int byte4 = packet.read();

                if(byte1 == -1 || byte2 == -1 || byte3 == -1 || byte4 == -1) {
                    throw new TLVException("Packet too short (level " + level + ").");
                }

                // A first size byte of 0x80 or more wraps the int negative, e.g. 80 00 00 00 gives
                // -2147483648; readTagData rejects that.
                tagSize = ((byte1 & 0xff) << 24) + ((byte2 & 0xff) << 16) + ((byte3 & 0xff) << 8) + (byte4 & 0xff);
            } else {
                // Error!  We cannot calculate sizes larger than 0x84
                throw new TLVException("Unsupported tag size (length > DWORD, level " + level + ").");
            }
        }


        // Read in the tag data.
        byte []data = readTagData(packet, tagSize, level);

        // Parse the data.
        byte []resp = parser.parseTag(addr, tagValue, tagSize, data);
        response.write(resp);
    }

    /**
     * Same as the overload above, but the parser returns nothing and no reply is written.
     */
    public static void parseTLV(InetAddress addr, InputStream packet, int level, TagParser parser) throws Exception {
        int byte1, byte2, byte3;

        byte1 = packet.read(); byte2 = packet.read(); byte3 = packet.read();

        if(byte1 == -1 || byte2 == -1 || byte3 == -1) {
            throw new TLVException("Packet too short (level " + level + ").");
        }

        int tagValue = ((byte1 & 0xff) << 8) + (byte2 & 0xff);
        int tagSize = byte3 & 0xff;


        // Three byte tag header has been read from the packet.
        if(tagSize > 128) {
            // Size is encoded on two or more bytes
            if(tagSize == 129) {
                // Size is on the next byte
                byte1 = packet.read();
                if(byte1 == -1) {
                    throw new TLVException("Packet too short (level " + level + ").");
                }

                tagSize = byte1 & 0xff;
            } else if(tagSize == 130) {
                // Size is on the next two bytes
                byte1 = packet.read(); byte2 = packet.read();

                if(byte1 == -1 || byte2 == -1) {
                    throw new TLVException("Packet too short (level " + level + ").");
                }

                tagSize = ((byte1 & 0xff) << 8) + (byte2 & 0xff);
            } else if(tagSize == 131) {
                // Size is on the next three bytes
                byte1 = packet.read(); byte2 = packet.read(); byte3 = packet.read();

                if(byte1 == -1 || byte2 == -1 || byte3 == -1) {
                    throw new TLVException("Packet too short (level " + level + ").");
                }

                tagSize = ((byte1 & 0xff) << 16) + ((byte2 & 0xff) << 8) + (byte3 & 0xff);
            } else if(tagSize == 132) {
                // Size is on the next four bytes
                byte1 = packet.read(); byte2 = packet.read(); byte3 = packet.read();
                int byte4 = packet.read();

                if(byte1 == -1 || byte2 == -1 || byte3 == -1 || byte4 == -1) {
                    throw new TLVException("Packet too short (level " + level + ").");
                }

                tagSize = ((byte1 & 0xff) << 24) + ((byte2 & 0xff) << 16) + ((byte3 & 0xff) << 8) + (byte4 & 0xff);
            } else {
                // Error!  We cannot calculate sizes larger than 0x84
                throw new TLVException("Unsupported tag size (length > DWORD, level " + level + ").");
            }
        }


        // Read in the tag data.
        byte []data = readTagData(packet, tagSize, level);

        // Parse the data.
        parser.parseTag(addr, tagValue, tagSize, data);
    }

    /**
     * Walks the array tag by tag while length bytes remain from ndx; length must not exceed
     * packet.length. Level 0 stops after the first tag, and any other level parses them all.
     */
    public static void parseTLV(InetAddress addr, byte []packet, int length, int level, TagParser parser) throws Exception
    {
        int ndx = 0;

        while(length > 0)
        {
            // Three bytes is the smallest header: two tag bytes and one size byte.
            if (length < 3) {
                throw new TLVException("Packet too short (level " + level + ").");
            }

            int tagValue = ((packet[ndx++] & 0x00FF) << 8);
            tagValue += packet[ndx++] & 0x00FF;
            length -= 2;
            int tagSize = packet[ndx++] & 0x00FF;

            // After the tag bytes, length still counts the size marker. Each long form therefore
            // subtracts its extra bytes plus one, and its guard requires those extra bytes to
            // remain.
            if(tagSize <= 128) {
                length--;
            } else if(tagSize == 0x81 && length > 1) {
                // Two byte tag size
                tagSize = packet[ndx++] & 0x00FF;
                length -= 2;
            } else if(tagSize == 0x82 && length > 2) {
                // Three byte tag size
                tagSize = ((packet[ndx++] & 0x00FF) << 8);
                tagSize += packet[ndx++] & 0x00FF;
                length -= 3;
            } else if(tagSize == 0x83 && length > 3) {
                // Four byte tag size
                tagSize = ((packet[ndx++] & 0x00FF) << 16);
                tagSize += ((packet[ndx++] & 0x00FF) << 8);
                tagSize += packet[ndx++] & 0x00FF;
                length -= 4;
            } else if(tagSize == 0x84 && length > 4) {
                // Five byte tag size
                tagSize = (packet[ndx++] << 24);
                tagSize += ((packet[ndx++] & 0x00FF) << 16);
                tagSize += ((packet[ndx++] & 0x00FF) << 8);
                tagSize += packet[ndx++] & 0x00FF;
                length -= 5;
            }
            else
            {
                throw new TLVException("Unsupported tag size (length " + length + ", size " + tagSize + ", level " + level + ").");
            }

            // A negative size can only come from a five-byte size with its top bit set.
            if(tagSize < 0) {
                throw new TLVException("Unsupported tag size (size " + tagSize + ", level " + level + ").");
            }

            byte []data = null;

            // A zero-size tag reaches the parser with data null, as TagParser allows.
            if(tagSize > 0)
            {
                // Example: with 4 bytes left, a declared size of 5 throws instead of reading past
                // the end.
                if(tagSize > length)
                    throw new TLVException("Tag " + String.format("0x%1$4X", tagValue) + " is too large (level " + level + ").");

                // copyOfRange returns a new array, so the parser may keep data independent of
                // packet.
                data = Arrays.copyOfRange(packet, ndx, ndx + tagSize);

                ndx += tagSize;
                length -= tagSize;
            }

            parser.parseTag(addr, tagValue, tagSize, data);

            // At level 0 any bytes after the first tag are ignored.
            if(level == 0)
                break;
        }
    }

    /**
     * Returns exactly tagSize bytes. A size of zero yields an empty array, not null.
     */
    private static byte[] readTagData(InputStream packet, int tagSize, int level) throws TLVException, IOException {
        // A negative size can only come from a four-byte size with its top bit set.
        if(tagSize < 0) {
            throw new TLVException("Unsupported tag size (size " + tagSize + ", level " + level + ").");
        }

        // Buffer grows only as data actually arrives from the stream.
        int chunk = Math.min(tagSize, 8192);
        ByteArrayOutputStream out = new ByteArrayOutputStream(chunk);
        byte []buf = new byte[chunk];
        int remaining = tagSize, r;
        // A single read may return fewer bytes than asked, so this loops until the count is met or
        // the stream ends.
        while(remaining > 0) {
            r = packet.read(buf, 0, Math.min(buf.length, remaining));
            if(r == -1) {
                throw new TLVException("Packet too short (level " + level + ").");
            }
            out.write(buf, 0, r);
            remaining -= r;
        }
        return out.toByteArray();
    }
}
