/*
 * A Runnable base class that carries a Bundle of parameters; subclasses implement run and read
 * values through the typed getters. A null Bundle makes every getter throw.
 */
package com.obdarex.utils;

import android.os.Bundle;

public abstract class Action implements Runnable {
  private Bundle mParams;

  /**
   * CONSTRUCTOR
   */
  public Action(Bundle params) {
    mParams = params;
  }

  public Object getParam(String key) {
    return mParams.get(key);
  }

  public String getStringParam(String key) {
    return mParams.getString(key);
  }

  /**
   * Bundle.getInt returns 0 for a missing key.
   */
  public int getIntParam(String key) {
    return mParams.getInt(key);
  }
}
