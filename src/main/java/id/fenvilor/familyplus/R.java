package id.fenvilor.familyplus;

public final class R {
  private R() {}

  public static final class color {
    public static int ic_launcher_background = 0x7f06004c;

    public static int widget_accent = 0x7f060071;

    public static int widget_muted = 0x7f060072;

    public static int widget_on_accent = 0x7f060073;

    public static int widget_surface = 0x7f060074;

    public static int widget_text = 0x7f060075;

    public static int widget_warn = 0x7f060076;

    private color() {}
  }

  public static final class drawable {
    public static int ic_launcher_background = 0x7f080077;

    public static int ic_launcher_foreground = 0x7f080078;

    public static int splash = 0x7f080088;

    public static int widget_background = 0x7f08008c;

    public static int widget_button = 0x7f08008d;

    private drawable() {}
  }

  public static final class id {
    public static int row0 = 0x7f090094;

    public static int row0_done = 0x7f090095;

    public static int row0_time = 0x7f090096;

    public static int row0_title = 0x7f090097;

    public static int row1 = 0x7f090098;

    public static int row1_done = 0x7f090099;

    public static int row1_time = 0x7f09009a;

    public static int row1_title = 0x7f09009b;

    public static int row2 = 0x7f09009c;

    public static int row2_done = 0x7f09009d;

    public static int row2_time = 0x7f09009e;

    public static int row2_title = 0x7f09009f;

    public static int widget_message = 0x7f0900e5;

    public static int widget_root = 0x7f0900e6;

    public static int widget_subtitle = 0x7f0900e7;

    private id() {}
  }

  public static final class layout {
    public static int activity_main = 0x7f0c001c;

    public static int widget_today = 0x7f0c0031;

    private layout() {}
  }

  public static final class mipmap {
    public static int ic_launcher = 0x7f0d0000;

    public static int ic_launcher_foreground = 0x7f0d0001;

    public static int ic_launcher_round = 0x7f0d0002;

    private mipmap() {}
  }

  public static final class string {
    public static int app_name = 0x7f0f001c;

    public static int custom_url_scheme = 0x7f0f0038;

    public static int package_name = 0x7f0f004f;

    public static int title_activity_main = 0x7f0f0055;

    public static int widget_description = 0x7f0f0056;

    public static int widget_done = 0x7f0f0057;

    public static int widget_name = 0x7f0f0058;

    public static int widget_title = 0x7f0f0059;

    private string() {}
  }

  public static final class style {
    public static int AppTheme = 0x7f100005;

    public static int AppTheme_NoActionBar = 0x7f100006;

    public static int AppTheme_NoActionBarLaunch = 0x7f100007;

    private style() {}
  }

  public static final class xml {
    public static int config = 0x7f120000;

    public static int file_paths = 0x7f120001;

    public static int widget_today_info = 0x7f120003;

    private xml() {}
  }
}
