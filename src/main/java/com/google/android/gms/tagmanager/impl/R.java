package com.google.android.gms.tagmanager.impl;

/** Resource ids. */
public final class R {
  private R() {}

  /** Resource ids for string literals. */
  public static final class string {
    public static int tagmanager_preview_dialog_button = 2131624089;
    public static int tagmanager_preview_dialog_message = 2131624090;
    public static int tagmanager_preview_dialog_title = 2131624091;

    private string() {}
  }
}
