/*
 * Converts between bytes and Base64 text using the standard alphabet and '=' padding, with lookup
 * tables built once in a static block. encode always pads its output to a multiple of four
 * characters. decode skips whitespace and returns null for any input it rejects: the wrong length,
 * a character outside the alphabet, padding anywhere but the end, or nonzero leftover bits in a
 * padded final group.
 */
package com.lanroza.utils;

public final class Base64Util {

    /**
     * Instances hold nothing; every member is static.
     */
    public Base64Util() {
    }

    public static byte[] decode(String str) {
        if (str == null) {
            return null;
        }
        char[] chars = str.toCharArray();
        int len = chars == null ? 0 : chars.length;
        int bits = 0;
        for (int i = 0; i < len; i++) {
            char c = chars[i];
            if (c == '\t' || c == '\n' || c == '\r' || c == ' ') {
                // skip whitespace
            } else {
                // Non-whitespace characters are compacted to the front of the copied array, and
                // bits counts how many were kept.
                chars[bits++] = chars[i];
            }
        }
        if (bits % 4 != 0) { // Invalid base64 String
            return null;
        }
        int groups = bits / 4;
        if (groups == 0) {// Empty base64 String, return an empty byte array
            return new byte[0];
        }
        byte[] decodedBytes = new byte[groups * 3];
        int baseIndex = 0, outIndex = 0;
        // Every group except the last must be four alphabet characters, so a '=' in any earlier
        // group causes null.
        for (int i = 0; i < groups - 1; i++) {
            char ch0 = chars[baseIndex++];
            char ch1 = chars[baseIndex++];
            char ch2 = chars[baseIndex++];
            char ch3 = chars[baseIndex++];
            if (!isBase64Char(ch0)
                    || !isBase64Char(ch1)
                    || !isBase64Char(ch2)
                    || !isBase64Char(ch3)) {
                return null;
            }
            byte tmp0 = decodeTable[ch0];
            byte tmp1 = decodeTable[ch1];
            byte tmp2 = decodeTable[ch2];
            byte tmp3 = decodeTable[ch3];
            // Four 6-bit values are reassembled into three bytes, and the (byte) casts drop the
            // bits shifted above eight.
            decodedBytes[outIndex++] = (byte) ((tmp0 << 2) | (tmp1 >> 4));
            decodedBytes[outIndex++] = (byte) (((tmp1 & 0xF) << 4) | ((tmp2 >> 2) & 0xF));
            decodedBytes[outIndex++] = (byte) ((tmp2 << 6) | tmp3);
        }
        char ch0 = chars[baseIndex++];
        char ch1 = chars[baseIndex++];
        char ch2 = chars[baseIndex++];
        char ch3 = chars[baseIndex];
        // The first two characters of the last group always carry data; only the third and fourth
        // may be padding.
        if (!isBase64Char(ch0) || !isBase64Char(ch1)) {
            return null;
        }
        // last group: four data characters
        byte tmp0 = decodeTable[ch0];
        byte tmp1 = decodeTable[ch1];
        if (isBase64Char(ch2) && isBase64Char(ch3)) {
            byte tmp2 = decodeTable[ch2];
            byte tmp3 = decodeTable[ch3];
            decodedBytes[outIndex++] = (byte) ((tmp0 << 2) | (tmp1 >> 4));
            decodedBytes[outIndex++] = (byte) (((tmp1 & 0xF) << 4) | ((tmp2 >> 2) & 0xF));
            decodedBytes[outIndex] = (byte) ((tmp2 << 6) | tmp3);
            return decodedBytes;
        }
        // last group: two data characters followed by two padding characters
        if (isPaddingChar(ch2) && isPaddingChar(ch3)) {
            // Example "TQ==": ch0 is 19 and ch1 is 16, whose low four bits are 0, so the result is
            // one byte, (19<<2)|(16>>4) = 77. A nonzero remainder would mean bits that belong to
            // no output byte, so the input is rejected.
            if ((tmp1 & 0xF) == 0) {
                // the size of the decoded bytes
                byte[] temp = new byte[(groups - 1) * 3 + 1];
                System.arraycopy(decodedBytes, 0, temp, 0, (groups - 1) * 3);
                temp[outIndex] = (byte) ((tmp0 << 2) | (tmp1 >> 4));
                decodedBytes = temp;
            } else {
                return null;
            }
        } else if (!isPaddingChar(ch2) && isPaddingChar(ch3)) {
            byte tmp2 = decodeTable[ch2];
            // With one '=', the third character's low two bits must be zero, for the same reason;
            // two bytes are produced.
            if ((tmp2 & 0x3) == 0) {
                byte[] temp = new byte[(groups - 1) * 3 + 2];
                System.arraycopy(decodedBytes, 0, temp, 0, (groups - 1) * 3);
                temp[outIndex++] = (byte) ((tmp0 << 2) | (tmp1 >> 4));
                temp[outIndex] = (byte) (((tmp1 & 0xf) << 4) | ((tmp2 >> 2) & 0xf));
                decodedBytes = temp;
            } else {
                return null;

            }
        } else {
            // This reached-only case covers a data character after '=' in the last group, which is
            // rejected.
            return null;
        }
        return decodedBytes;
    }

    private static boolean isBase64Char(char c) {
        // The c < 128 check keeps the table index in range for non-ASCII characters.
        return (c < 128) && (decodeTable[c] != -1);
    }

    private static boolean isPaddingChar(char c) {
        return c == '=';
    }


    /**
     * Returns null for null input and "" for an empty array; otherwise every 3 bytes become 4
     * characters, and a trailing 1 or 2 bytes become "xx==" or "xxx=".
     */
    public static String encode(byte[] bytes) {
        if (bytes == null) {
            return null;
        }
        int allBits = bytes.length * 8;
        if (allBits == 0) {//empty byte array
            return "";
        }
        int i = 0, out = 0, fragment;
        int bits = allBits % 24;
        int fullGroups = allBits / 24;
        // Example: 4 bytes is 32 bits, so fullGroups is 1, bits is 8 and groups is 2, giving 8
        // output characters.
        int groups = (bits == 0) ? fullGroups : (fullGroups + 1);
        char[] output = new char[groups * 4];
        byte bLow, bHigh;
        for (int group = 0; group < fullGroups; group++) {
            byte byte0 = bytes[i++];
            byte byte1 = bytes[i++];
            byte byte2 = bytes[i++];

            bHigh = (byte) (byte0 & 0x3);
            bLow = (byte) (byte1 & 0xf);
            // For a negative byte, >> sign-extends, so the XOR clears the copied sign bits within
            // the low byte and the cast drops the rest. For example, 0xFF gives -1 >> 2, XOR 0xc0
            // is 0x...3F, and the byte is 63.
            fragment = byte0 >> 2;
            if ((byte0 & 0x80) != 0) {//the leftmost bit of byte0 is 1
                fragment ^= 0xc0;//0xc0 = 1100 0000
            }
            byte c0 = (byte) fragment;

            fragment = byte1 >> 4;
            if (((byte1 & 0x80) != 0)) {//the leftmost bit of byte1 is 1
                fragment ^= 0xf0;//0xf0= 11110000
            }
            byte c1 = (byte) fragment;

            fragment = byte2 >> 6;
            if (((byte2 & 0x80) != 0)) {//the leftmost bit of byte2 is 1
                fragment ^= 0xfc;//0xfc= 11111100
            }
            byte c2 = (byte) fragment;

            // Example "Man" (77, 97, 110): c0 = 19 -> 'T'; (1<<4)|6 = 22 -> 'W'; (1<<2)|1 = 5 ->
            // 'F'; 110 & 0x3F = 46 -> 'u', giving "TWFu".
            output[out++] = encodeTable[c0];
            output[out++] = encodeTable[(bHigh << 4) | c1];
            output[out++] = encodeTable[(bLow << 2) | c2];
            output[out++] = encodeTable[byte2 & 0x3F];
        }

        if (bits == 8) {
            byte byte0 = bytes[i];
            bLow = (byte) (byte0 & 0x3);
            fragment = byte0 >> 2;
            if ((byte0 & 0x80) != 0) {
                fragment ^= 0xc0;//0xc0 = 1100 0000
            }
            byte c0 = (byte) fragment;
            output[out++] = encodeTable[c0];
            // The two leftover low bits of the single byte fill the top of the second 6-bit value,
            // and two '=' characters complete the group.
            output[out++] = encodeTable[bLow << 4];
            output[out++] = '=';
            output[out] = '=';
        } else if (bits == 16) {
            byte byte0 = bytes[i++];
            byte byte1 = bytes[i];
            bLow = (byte) (byte0 & 0x3);
            bHigh = (byte) (byte1 & 0xf);
            fragment = byte0 >> 2;
            if ((byte0 & 0x80) != 0) {//the leftmost bit of byte0 is 1
                fragment ^= 0xc0;//0xc0 = 1100 0000
            }
            byte c0 = (byte) fragment;

            fragment = byte1 >> 4;
            if ((byte1 & 0x80) != 0) {//the leftmost bit of byte1 is 1
                fragment ^= 0xf0;//0xf0= 11110000
            }
            byte c1 = (byte) fragment;

            output[out++] = encodeTable[c0];
            output[out++] = encodeTable[(bLow << 4) | c1];
            // The low four bits of byte1 become the third character, and one '=' completes the
            // group.
            output[out++] = encodeTable[bHigh << 2];
            output[out] = '=';
        }
        return new String(output);
    }


    private static byte[] decodeTable = new byte[128];

    private static char[] encodeTable = new char[64];

    static {
        for (int i = 0; i < 128; i++) {
            // Every entry starts at -1, which is what isBase64Char treats as outside the alphabet.
            decodeTable[i] = -1;
        }
        for (int i = 'Z'; i >= 'A'; i--) {
            decodeTable[i] = (byte) (i - 'A');
        }
        for (int i = 'z'; i >= 'a'; i--) {
            decodeTable[i] = (byte) (i - 'a' + 26);
        }
        for (int i = '9'; i >= '0'; i--) {
            decodeTable[i] = (byte) (i - '0' + 52);
        }
        decodeTable['+'] = 62;
        decodeTable['/'] = 63;

        for (int i = 0; i <= 25; i++) {
            encodeTable[i] = (char) ('A' + i);
        }
        // The condition i + j <= 51 fills indices 26 to 51 with 'a' to 'z', and the next loop
        // fills 52 to 61 with '0' to '9'.
        for (int i = 0, j = 26; i + j <= 51; i++) {
            encodeTable[i + j] = (char) ('a' + i);
        }
        for (int i = 0, j = 52; i + j <= 61; i++) {
            encodeTable[i + j] = (char) ('0' + i);
        }
        encodeTable[62] = '+';
        encodeTable[63] = '/';
    }
}
