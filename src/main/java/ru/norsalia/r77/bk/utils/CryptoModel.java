/*
 * Lists token models, each with a fixed applet model string; CryptoToken groups these per token
 * type.
 */
package ru.norsalia.r77.bk.utils;

/**
 * Модели криптографических токенов.
 */
public enum CryptoModel {
    RT_CRYPTOTOKEN("Rutoken ECP"),
    JC_CRYPTOTOKEN_2("JaCarta GOST 2.0"),
    JC_CRYPTOTOKEN_1("eToken GOST"),
    JC_LASER("JaCarta Laser");

    private final String appletModel;

    CryptoModel(final String appletModel) {
        this.appletModel = appletModel;
    }

    public String getAppletModel() {
        return appletModel;
    }
}
