package mil.jallanor.firstresponder;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "mil.jallanor.firstresponder";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 20220602;
  public static final String VERSION_NAME = "2.2.7";
}
