package org.obrefen.analytics.sdk;

import android.util.Log;

/**
 * Supplies a replacement for {@link Log} that only logs when
 * {@link DcmTracker#dcmTrackLogFlg} is true.
 */

public class DcmLog {

  /**
   * Sends a verbose log message.
   *
   * @param message The message you would like logged.
   */
  public static void v(final String tag, final String message) {
    // フラグがfalseはログ非表示
    if (!DcmTracker.dcmTrackLogFlg) {
      // The flag is read on every call, so changing DcmTracker.dcmTrackLogFlg takes effect at once
      // for every logger.
      return;
    }
    Log.v(tag, message);
  }

  /**
   * Sends a verbose log message.
   *
   * @param message The message you would like logged.
   */
  public static void v(final String tag, final String message, final Throwable throwable) {
    if (!DcmTracker.dcmTrackLogFlg) {
      return;
    }
    Log.v(tag, message, throwable);
  }

  /**
   * Sends a debug log message.
   *
   * @param message The message you would like logged.
   */
  public static void d(final String tag, final String message) {
    // All levels share one static flag, so there is no per-level filtering.
    if (!DcmTracker.dcmTrackLogFlg) {
      return;
    }
    Log.d(tag, message);
  }

  /**
   * Sends a debug log message.
   *
   * @param message The message you would like logged.
   */
  public static void d(final String tag, final String message, final Throwable throwable) {
    if (!DcmTracker.dcmTrackLogFlg) {
      return;
    }
    Log.d(tag, message, throwable);
  }

  /**
   * Sends a info log message.
   *
   * @param message The message you would like logged.
   */
  public static void i(final String tag, final String message) {
    if (!DcmTracker.dcmTrackLogFlg) {
      return;
    }
    Log.i(tag, message);
  }

  /**
   * Sends a info log message.
   *
   * @param message The message you would like logged.
   */
  public static void i(final String tag, final String message, final Throwable throwable) {
    if (!DcmTracker.dcmTrackLogFlg) {
      return;
    }
    Log.i(tag, message, throwable);
  }

  /**
   * Sends a warning log message.
   *
   * @param message The message you would like logged.
   */
  public static void w(final String tag, final String message) {
    if (!DcmTracker.dcmTrackLogFlg) {
      return;
    }
    Log.w(tag, message);
  }

  /**
   * Sends a warning log message.
   *
   * @param message The message you would like logged.
   */
  public static void w(final String tag, final String message, final Throwable throwable) {
    if (!DcmTracker.dcmTrackLogFlg) {
      return;
    }
    Log.w(tag, message, throwable);
  }

  /**
   * Sends an error log message.
   *
   * @param message The message you would like logged.
   */
  public static void e(final String tag, final String message) {
    // Error messages are dropped too when the flag is false, including the send errors from the
    // worker threads.
    if (!DcmTracker.dcmTrackLogFlg) {
      return;
    }
    Log.e(tag, message);
  }

  /**
   * Sends a error log message.
   *
   * @param message The message you would like logged.
   */
  public static void e(final String tag, final String message, final Throwable throwable) {
    // When the flag is false the throwable is ignored along with the message.
    if (!DcmTracker.dcmTrackLogFlg) {
      return;
    }
    Log.e(tag, message, throwable);
  }

}
