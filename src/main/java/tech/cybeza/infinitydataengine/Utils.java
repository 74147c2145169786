/*
 * Runs a block once after the given number of milliseconds.
 */
package tech.cybeza.infinitydataengine;

import android.os.Handler;

public class Utils {

  public static void delay(long millis, Runnable block) {
    // The new Handler posts to the calling thread's Looper, which must exist.
    new Handler().postDelayed(block, millis);
  }
}
