/*
 * Lists the token libraries, each constant carrying a fixed name string that getValue returns.
 */
package ru.norsalia.r77.bk.utils;

/**
 * Библиотеки для работы с криптографическими токенами.
 */
public enum CryptoLibrary {
    RT_PKCS11("rtPKCS11"),
    RT_PKCS11_ECP("rtPKCS11ECP"),
    JC_PKCS11_2("jcPKCS11-2");

    private final String value;

    CryptoLibrary(final String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
