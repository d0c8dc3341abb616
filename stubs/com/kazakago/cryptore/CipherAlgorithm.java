// Stand-in for the Cryptore library (com.kazakago.cryptore), which no registry serves: the cipher choice.
package com.kazakago.cryptore;

public enum CipherAlgorithm {
    AES
}
