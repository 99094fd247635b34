package cl.miletix.chileturapp;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "cl.miletix.chileturapp";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 20706;
  public static final String VERSION_NAME = "2.7.6";
}
