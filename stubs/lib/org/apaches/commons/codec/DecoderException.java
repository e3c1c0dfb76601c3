// Stand-in: the repackaged commons-codec (org.apaches) that no registry serves; hands on to commons-codec.
package org.apaches.commons.codec;

public class DecoderException extends Exception {
    public DecoderException(Throwable cause) {
        super(cause.getMessage(), cause);
    }
}
