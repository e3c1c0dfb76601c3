// Stand-in: the repackaged commons-codec (org.apaches) that no registry serves; hands on to commons-codec.
package org.apaches.commons.codec.binary;

import org.apaches.commons.codec.DecoderException;

public class Hex {
    public static byte[] decodeHex(char[] data) throws DecoderException {
        try {
            return org.apache.commons.codec.binary.Hex.decodeHex(data);
        } catch (org.apache.commons.codec.DecoderException e) {
            throw new DecoderException(e);
        }
    }
}
