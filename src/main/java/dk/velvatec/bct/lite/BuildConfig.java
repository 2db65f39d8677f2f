package dk.velvatec.bct.lite;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean(null);
  public static final String APPLICATION_ID = "dk.velvatec.bct.lite";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "2.3.2";
  // Field from default config.
  public static final int VERSION_CODE = 296;
}
