package com.rensatec.autoupdate;

/**
 * Defines a set of constants, such as the update types that you can specify
 * during an update request and the app update results.
 */
public class UpdateManagerConstant {

  /**
   * Request code to pass to startUpdateFlowForResult(). This can be any
   * non-negative integer.
   */
  static final int REQUEST_CODE = 781;

  /**
   * Update can be downloaded using a flow where the user can continue using the app for as they
   * wait for the update to download.
   */
  public static final int FLEXIBLE = 0;

  /**
   * Update can be downloaded only via a full-screen immediately after user consented to update.
   */
  public static final int IMMEDIATE = 1;

}
