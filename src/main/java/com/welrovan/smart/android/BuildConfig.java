package com.welrovan.smart.android;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.welrovan.smart.android";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "live";
  public static final int VERSION_CODE = 277;
  public static final String VERSION_NAME = "4.6.0";
  public static final String ADMOB_ID = "YOUR_ADMOB_APP_ID";
  public static final Long PLACEMENT_ID = Long.valueOf("0");
  public static final Long PLACEMENT_ID_BANNER = Long.valueOf("0");
  public static final Long PLACEMENT_ID_NATIVE = Long.valueOf("0");
  public static final Long PLACEMENT_ID_SETTING = Long.valueOf("0");
  public static final String TESTID = "";
  public static final String admob_feedNative = "YOUR_AD_UNIT_ID";
  public static final String admob_menuNative = "YOUR_AD_UNIT_ID";
  public static final String admob_searchNative = "YOUR_AD_UNIT_ID";
  public static final String main_inline_banner = "YOUR_AD_UNIT_ID";
  public static final String setting_adaptive_banner = "YOUR_AD_UNIT_ID";
  public static final String setting_details_intrestial = "YOUR_AD_UNIT_ID";
  public static final String themeDetail_adaptive_banner = "YOUR_AD_UNIT_ID";
  public static final String theme_adaptive_banner = "YOUR_AD_UNIT_ID";
  public static final String theme_home_intrestial = "YOUR_AD_UNIT_ID";
  public static final String themes_open_ads = "YOUR_AD_UNIT_ID";
  public static final String themes_reward_ads = "YOUR_AD_UNIT_ID";
  public static final String IS_APPKEY = "YOUR_APP_KEY";
}
