package com.misarel.android;

import com.misarel.happyfish.ApplicationActivity;

public class MainActivityHolder {
  public static ApplicationActivity ACTIVITY;
  public static void setActivity(ApplicationActivity act) {
    ACTIVITY = act;
  }
}
