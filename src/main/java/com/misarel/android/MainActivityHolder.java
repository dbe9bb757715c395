/*
 * Static holder for one MainActivity, replaced by each setActivity call.
 */
package com.misarel.android;

import com.misarel.happyfish.MainActivity;

public class MainActivityHolder {
  public static MainActivity ACTIVITY;
  public static void setActivity(MainActivity act) {
    ACTIVITY = act;
  }
}
