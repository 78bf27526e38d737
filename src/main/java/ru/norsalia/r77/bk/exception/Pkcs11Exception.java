/*
 * Unchecked exception for failed PKCS#11 calls; the helper throws it whenever a return code
 * differs from CKR_OK.
 */
package ru.norsalia.r77.bk.exception;

import com.sun.jna.NativeLong;

import ru.rutoken.pkcs11jna.Pkcs11Constants;

public final class Pkcs11Exception extends RuntimeException {
    public Pkcs11Exception(final String message) {
        super(message);
    }

    public static void throwIfNotOk(final String message, final NativeLong rv) {
        if (!Pkcs11Constants.equalsPkcsRV(Pkcs11Constants.CKR_OK, rv)) {
            // Lowercase hex, so rv 0xA0 gives "msg (0xa0)".
            throw new Pkcs11Exception(message + " (0x" + Long.toHexString(rv.longValue()) + ")");
        }
    }
}
