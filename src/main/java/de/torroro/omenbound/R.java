package de.torroro.omenbound;

public final class R {

  public final static class color {
    public static int colorAccent = 0x7f060030;
    public static int colorPrimary = 0x7f060031;
    public static int colorPrimaryDark = 0x7f060032;
    public static int ic_launcher_background = 0x7f060048;
    public static int omen_night = 0x7f060057;
    public static int omen_notification = 0x7f060058;

    private color() {}
  }

  public final static class drawable {
    public static int ic_stat_omen = 0x7f08007a;
    public static int splash = 0x7f080089;
    public static int splash_icon = 0x7f08008a;
    public static int splash_icon_inset = 0x7f08008b;

    private drawable() {}
  }

  public final static class layout {
    public static int activity_main = 0x7f0c001c;

    private layout() {}
  }

  public final static class mipmap {
    public static int ic_launcher = 0x7f0d0000;
    public static int ic_launcher_foreground = 0x7f0d0001;
    public static int ic_launcher_round = 0x7f0d0002;

    private mipmap() {}
  }

  public final static class string {
    public static int app_name = 0x7f0f001e;
    public static int custom_url_scheme = 0x7f0f003a;
    public static int gcm_defaultSenderId = 0x7f0f0047;
    public static int google_api_key = 0x7f0f004b;
    public static int google_app_id = 0x7f0f004c;
    public static int google_crash_reporting_api_key = 0x7f0f004d;
    public static int google_storage_bucket = 0x7f0f004e;
    public static int package_name = 0x7f0f0054;
    public static int project_id = 0x7f0f0055;
    public static int title_activity_main = 0x7f0f0058;

    private string() {}
  }

  public final static class style {
    public static int AppTheme = 0x7f100005;
    public static int AppTheme_NoActionBar = 0x7f100006;
    public static int AppTheme_NoActionBarLaunch = 0x7f100007;

    private style() {}
  }

  public final static class xml {
    public static int config = 0x7f120000;
    public static int file_paths = 0x7f120001;

    private xml() {}
  }

  private R() {}
}
