package com.lorreria.pdf.qjgjx;

public final class R {
  private R() {}

  public static final class drawable {
    private drawable() {}

    public static int app_icon_art = 2130968576;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 2131230720;
  }

  public static final class style {
    private style() {}

    public static int AppTheme = 2131361792;
  }

  public static final class xml {
    private xml() {}

    public static int file_paths = 2131492864;
  }
}
