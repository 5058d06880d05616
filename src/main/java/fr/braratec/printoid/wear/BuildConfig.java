package fr.braratec.printoid.wear;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "fr.yochi76.printoid.phones.premium";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "phonesPremium";
  public static final int VERSION_CODE = 10020;
  public static final String VERSION_NAME = "10.02";
}
