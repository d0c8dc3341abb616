// Stand-in for the Cryptore library (com.kazakago.cryptore): the plain bytes of a decryption.
package com.kazakago.cryptore;

public class DecryptResult {
    private final byte[] bytes;

    DecryptResult(byte[] bytes) {
        this.bytes = bytes;
    }

    public byte[] getBytes() {
        return bytes;
    }
}
