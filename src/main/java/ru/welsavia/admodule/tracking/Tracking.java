/*
 * Holds an immutable pair of a tracking type and URL with value equality: two instances are equal
 * when each field is equal or both are null, and hashCode mixes the same two fields, so equal
 * instances always hash alike.
 */
package ru.welsavia.admodule.tracking;

public class Tracking {
    private final String mType;
    private final String mUrl;

    public Tracking(String type, String url) {
        mType = type;
        mUrl = url;
    }

    public String getType() {
        return mType;
    }

    public String getUrl() {
        return mUrl;
    }

    @Override
    public String toString() {
        return "Tracking {\n" +
                "mType='" + mType + '\'' +
                ", \nmUrl='" + mUrl + '\'' +
                "\n}";
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Tracking)) return false;

        Tracking that = (Tracking) o;

        if (mType != null ? !mType.equals(that.mType) : that.mType != null) return false;
        return !(mUrl != null ? !mUrl.equals(that.mUrl) : that.mUrl != null);

    }

    @Override
    public int hashCode() {
        // A null field counts as 0, so with both fields null the result is 31 * 0 + 0 = 0.
        int result = mType != null ? mType.hashCode() : 0;
        result = 31 * result + (mUrl != null ? mUrl.hashCode() : 0);
        return result;
    }
}
