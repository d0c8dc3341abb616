// Stand-in for the Cryptore library (com.kazakago.cryptore): the cipher text and the IV it was made with.
package com.kazakago.cryptore;

public class EncryptResult {
    private final byte[] bytes;
    private final byte[] cipherIV;

    EncryptResult(byte[] bytes, byte[] cipherIV) {
        this.bytes = bytes;
        this.cipherIV = cipherIV;
    }

    public byte[] getBytes() {
        return bytes;
    }

    public byte[] getCipherIV() {
        return cipherIV;
    }
}
