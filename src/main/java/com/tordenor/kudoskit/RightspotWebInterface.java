/*
 * Bridges page JavaScript to Java by splitting each command string into an action word and an
 * argument, then passing both to one registered listener. Calls arrive on a WebView thread, not
 * the UI thread.
 */
package com.tordenor.kudoskit;

import android.webkit.JavascriptInterface;

class RightspotWebInterface {
  public interface OnCommandListener {
    public void onCommand(String command, String arg);
  }

  private OnCommandListener mOnCommandListener = null;

  @JavascriptInterface
  public void runCommand(String command) {
    // With no listener set, the command is dropped.
    if (mOnCommandListener != null) {
      // Splits at the first space only, e.g. "sound   ding.mp3" gives action "sound" and arg
      // "ding.mp3", while "open" gives arg "".
      int pos = command.indexOf(' ');
      String action;
      String arg;
      if (pos == -1) {
        action = command;
        arg = "";
      } else {
        action = command.substring(0, pos);
        arg = ltrim(command.substring(pos + 1));
      }
      mOnCommandListener.onCommand(action, arg);
    }
  }

  public void setOnCommandListener(OnCommandListener listener) {
    mOnCommandListener = listener;
  }

  /**
   * Only leading whitespace is removed; trailing spaces stay in the argument.
   */
  private static String ltrim(String s) {
    int i = 0;
    while (i < s.length() && Character.isWhitespace(s.charAt(i))) {
      ++i;
    }
    return s.substring(i);
  }
}
