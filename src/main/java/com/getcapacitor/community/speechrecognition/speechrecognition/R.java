package com.getcapacitor.community.speechrecognition.speechrecognition;

public final class R {

  public final static class id {
    public static int webview = 0x7f0900d5;

    private id() {}
  }

  public final static class layout {
    public static int bridge_layout_main = 0x7f0c001d;

    private layout() {}
  }

  public final static class string {
    public static int my_string = 0x7f0f0051;

    private string() {}
  }

  private R() {}
}
