package com.qualaro.spp;

public class SPPUtil {

    /**
     * Hex text to bytes, two digits a byte. Whitespace is skipped and an odd count gets a leading
     * 0; a character that is no hex digit throws NumberFormatException.
     */
    public static byte[] hexStringToBytes(String hex) {
        String s = hex == null ? "" : hex.replaceAll("\\s", "");
        if (s.length() % 2 != 0) {
            s = "0" + s;
        }
        byte[] bytes = new byte[s.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }

    /**
     * The first n bytes of buffer as upper-case hex text, two digits a byte.
     */
    public static String bytesToHexString(byte[] buffer, int n) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < n; i++) {
            sb.append(String.format("%02X", buffer[i] & 0xff));
        }
        return sb.toString();
    }
}
