package com.example.tpns;

public final class R {
  private R() {}

  public static final class id {
    public static final int custom_layout_bg = 0x7f0900e8;

    public static final int custom_layout_bottom_content = 0x7f0900e9;

    public static final int custom_layout_bottom_timestamp = 0x7f0900ea;

    public static final int custom_layout_content = 0x7f0900eb;

    public static final int custom_layout_icon_left = 0x7f0900ec;

    public static final int custom_layout_icon_right = 0x7f0900ed;

    public static final int custom_layout_main_board = 0x7f0900ee;

    public static final int custom_layout_main_board_3 = 0x7f0900ef;

    public static final int custom_layout_title = 0x7f0900f0;

    public static final int custom_layout_top_right_button = 0x7f0900f1;

    public static final int custom_layout_top_right_icon = 0x7f0900f2;

    private id() {}
  }

  public static final class layout {
    public static final int custom_notification_layout = 0x7f0c0146;

    private layout() {}
  }

  public static final class string {
    public static final int app_name = 0x7f120024;

    private string() {}
  }
}
