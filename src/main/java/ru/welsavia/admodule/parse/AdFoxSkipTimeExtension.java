/*
 * Carries an ad's skip-time text unparsed; code in the same package reads the field directly.
 */
package ru.welsavia.admodule.parse;

/**
 * The skipTime2 extension: after how long the ad may be skipped, as "hh:mm:ss".
 */
public class AdFoxSkipTimeExtension implements Vast.Ad.Extension {

    final String skipTime;

    public AdFoxSkipTimeExtension(String skipTime) {
        this.skipTime = skipTime;
    }
}
