/*
 * Describes the supported token types, pairing each with the library it uses, the models it
 * accepts and a display name. RUTOKEN_2_0 accepts one model and JACARTA_2_SE accepts three.
 */
package ru.norsalia.r77.bk.utils;

/**
 * Криптографические токены.
 */
public enum CryptoToken {
    RUTOKEN_2_0(CryptoLibrary.RT_PKCS11_ECP, new CryptoModel[]{CryptoModel.RT_CRYPTOTOKEN}, "Рутокен ЭЦП 2.0"),
    JACARTA_2_SE(CryptoLibrary.JC_PKCS11_2, new CryptoModel[]{CryptoModel.JC_CRYPTOTOKEN_2, CryptoModel.JC_CRYPTOTOKEN_1,
            CryptoModel.JC_LASER}, "JaCarta-2 SE");

    private final CryptoLibrary cryptoLibrary;
    private final CryptoModel[] cryptoModels;
    private final String tokenName;

    CryptoToken(final CryptoLibrary cryptoLibrary, final CryptoModel[] cryptoModels, final String tokenName) {
        this.cryptoLibrary = cryptoLibrary;
        this.cryptoModels = cryptoModels;
        this.tokenName = tokenName;
    }

    public CryptoLibrary getCryptoLibrary() {
        return cryptoLibrary;
    }

    public CryptoModel[] getCryptoModels() {
        return cryptoModels;
    }

    public String getTokenName() {
        return tokenName;
    }

    @Override
    public String toString() {
        return tokenName;
    }
}
