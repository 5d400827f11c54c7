package com.privevik.ctdfs.common.utils;

import java.security.InvalidKeyException;

/**
 * Stand-in: the AES decoder of the hidden Ambari token is not part of this build. aesDecrypt has
 * no key and always throws InvalidKeyException, so AmbariContext falls back to its own default
 * user and token.
 */
public final class CodeUtils {

    /**
     * constructor
     */
    private CodeUtils(){

    }

    /**
     * AES-decrypt a hidden string
     * @param encrypted hidden string
     * @return never returns
     * @throws InvalidKeyException always: this build holds no key
     */
    public static String aesDecrypt(String encrypted) throws InvalidKeyException{
        throw new InvalidKeyException("No AES key in this build");
    }
}
