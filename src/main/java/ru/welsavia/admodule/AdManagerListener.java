package ru.welsavia.admodule;

/**
 * Receiver(s) of {@link AdManager} callbacks.
 */
public interface AdManagerListener {

    /**
     * Event indicating information of the ad that played by {@link AdManager} loaded from ad server.
     *
     * @param ad ad whose information was loaded successfully
     */
    void onAdLoaded(Ad ad);

    /**
     * Event indicating occurred error during loading information of ad that played by {@link AdManager}.
     *
     * @param ad ad that was loaded with error
     */
    void onAdError(Ad ad);
}
