package ru.welsavia.admodule.parse;

public class VastAdConverter<T extends WrappableAdInfo> {

    private ConvertStrategy<T> mConvertStrategy;
    private T mInfo;
    private String mLastWrappedUrl;

    public VastAdConverter(ConvertStrategy<T> convertStrategy) {
        this.mConvertStrategy = convertStrategy;
    }

    /**
     * Converts only the first Ad; an answer with none, the server's "no ad", converts null. The
     * first result becomes the accumulator for later ones. Returns false while the result is a
     * wrapper; the caller then loads getLastWrappedUrl and calls again.
     */
    public boolean convertAndAppend(Vast vast) {
        T info = mConvertStrategy.convert(vast.ads == null || vast.ads.isEmpty() ? null : vast.ads.get(0));

        if (mInfo == null) mInfo = info;
        else mInfo.append(info);

        boolean result;
        if (info.isWrapper()) {
            mLastWrappedUrl = info.getWrappedUrl();
            result = false;
        } else {
            mLastWrappedUrl = null;
            result = true;
        }

        return result;
    }

    public String getLastWrappedUrl() {
        return mLastWrappedUrl;
    }

    /**
     * Throws while the accumulated info still reports a wrapper.
     */
    public T returnResult() throws IllegalStateException {
        if (mInfo.isWrapper())
            throw new IllegalStateException("Can't return. Result is wrapper.");

        return mInfo;
    }

    public interface ConvertStrategy<T extends WrappableAdInfo> {
        T convert(Vast.Ad ad);
    }
}
