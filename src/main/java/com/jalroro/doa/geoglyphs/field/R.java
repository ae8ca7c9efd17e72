package com.jalroro.doa.geoglyphs.field;

public final class R {
  private R() {}

  public static final class color {
    public static int ic_launcher_background = 2131034165;
    public static int saffron_500 = 2131034190;
    public static int sand_50 = 2131034191;
    public static int terracotta_800 = 2131034202;

    private color() {}
  }

  public static final class drawable {
    public static int doa_emblem = 2131165274;
    public static int ic_launcher_foreground = 2131165281;
    public static int jalroro_mark = 2131165291;

    private drawable() {}
  }

  public static final class mipmap {
    public static int ic_launcher = 2131492864;
    public static int ic_launcher_round = 2131492865;

    private mipmap() {}
  }

  public static final class string {
    public static int app_name = 2131558430;

    private string() {}
  }

  public static final class style {
    public static int Theme_GeoglyphsField = 2131624206;

    private style() {}
  }

  public static final class xml {
    public static int file_paths = 2131755008;
    public static int locales_config = 2131755009;
    public static int network_security_config = 2131755010;

    private xml() {}
  }
}
