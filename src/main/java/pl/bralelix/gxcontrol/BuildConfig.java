package pl.bralelix.gxcontrol;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "pl.bralelix.gxcontrol";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 1000037;
  public static final String VERSION_NAME = "1.0.37";
  // Fields from default config.
  public static final long TIMESTAMP = 1636544640932L;
}
