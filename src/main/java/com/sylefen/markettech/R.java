package com.sylefen.markettech;

/** @noinspection ALL*/
public final class R {
  public static final class string {
    public static final int start_url = 2130903042;
    public static final int app_name = 2130903040;
    public static final int asset_statements = 2130903041;
  }

  public static final class style {
    public static final int AppTheme = 2130968576;
  }

  public static final class color {
    public static final int brand_navy = 2130771968;
    public static final int launcher_background = 2130771969;
  }

  public static final class drawable {
    public static final int mastertech = 2130837506;
    public static final int markettech_splash = 2130837505;
    public static final int markettech_launch_background = 2130837504;
    public static final int mastertech_foreground = 2130837507;
  }
}
