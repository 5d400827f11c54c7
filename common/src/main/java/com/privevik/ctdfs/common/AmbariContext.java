/*
 * Resolves Ambari server and cluster settings from the shared Configs configuration, using
 * built-in defaults when a key is unset. The user name and the user token come from one configured
 * value, which is decrypted by CodeUtils.aesDecrypt and split on a colon, so the two accessors
 * read different fields of the same decrypted string.
 */
package com.privevik.ctdfs.common;

import com.privevik.ctdfs.common.utils.CodeUtils;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

public final class AmbariContext {

    private static final String SERVER_HOST_KEY = "ctdfs.ambari.server.host";

    private static final String SERVER_PORT_KEY = "ctdfs.ambari.server.port";
    private static final int DEFAULT_SERVER_PORT_VALUE = 8080;

    private static final String SERVER_USER_TOKEN_KEY = "ctdfs.ambari.server.user.token";
    private static final String DEFAULT_SERVER_USER_TOKEN_VALUE = "FFF943546C3FE10144571D4B4691C1E1";

    private static final String DEFAULT_SERVER_USER_INFO_VALUE = "admin";

    private static final String CLUSTER_NAME_KEY = "ctdfs.ambari.cluster.name";

    private AmbariContext() {
        // Disable explicit object creation
    }

    public static String serverHost() {
        // This key has no default, so the result is null when the host key is absent from every
        // loaded resource.
        return Configs.get(SERVER_HOST_KEY);
    }

    public static int serverPort() {
        return Configs.getInt(SERVER_PORT_KEY, DEFAULT_SERVER_PORT_VALUE);
    }

    /**
     * Decrypts the configured token, or the built-in default when the key is unset, and splits the
     * plain text on ':'; a value of the form name:token gives the name at index 0 and the token at
     * index 1. Only the declared crypto exceptions reach callers, and a plain text with fewer
     * fields raises ArrayIndexOutOfBoundsException instead.
     */
    private static String token(int index)
        throws InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException, InvalidAlgorithmParameterException, IllegalBlockSizeException, BadPaddingException {
        final String token = Configs.get(SERVER_USER_TOKEN_KEY, DEFAULT_SERVER_USER_TOKEN_VALUE);
        String[] tokenStrs = CodeUtils.aesDecrypt(token).split(":");
        return tokenStrs[index];
    }

    public static String serverUserName() {
        try {
            return token(0);
        } catch (InvalidKeyException | NoSuchAlgorithmException | NoSuchPaddingException | InvalidAlgorithmParameterException | IllegalBlockSizeException | BadPaddingException e) {
            // Any listed decryption failure returns the fixed default user info, and
            // serverUserToken does the same, so both accessors can return the same value.
            return DEFAULT_SERVER_USER_INFO_VALUE;
        }
    }

    public static String serverUserToken() {
        try {
            return token(1);
        } catch (InvalidKeyException | NoSuchAlgorithmException | NoSuchPaddingException | InvalidAlgorithmParameterException | IllegalBlockSizeException | BadPaddingException e) {
            return DEFAULT_SERVER_USER_INFO_VALUE;
        }
    }

    public static String clusterName() {
        // Defaults to the lower-cased service name, "ctdfs".
        return Configs.get(CLUSTER_NAME_KEY, Constants.DEFAULT_SERVICE_NAME.toLowerCase());
    }
}
