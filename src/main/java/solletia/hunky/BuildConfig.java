package solletia.hunky;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "solletia.hunky";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "";
  public static final int VERSION_CODE = 1;
  public static final String VERSION_NAME = "0.1";
  /** @deprecated Use {@link #APPLICATION_ID} instead. */
  @Deprecated
  public static final String PACKAGE_NAME = "solletia.hunky";
}
