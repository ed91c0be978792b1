/*
 * Base for ad info that can chain: while isWrapper is true, getWrappedUrl names what to load next,
 * and append merges the loaded info or rejects it with IllegalArgumentException.
 */
package ru.welsavia.admodule.parse;

import ru.welsavia.admodule.Ad;

/**
 * Ad info that may be a wrapper: it then names the URL of the next part, and the parts loaded
 * from there are appended to it.
 */
public abstract class WrappableAdInfo implements Ad.AdInfo {

    protected abstract void append(Ad.AdInfo adInfo) throws IllegalArgumentException;

    protected abstract boolean isWrapper();

    protected abstract String getWrappedUrl();
}
