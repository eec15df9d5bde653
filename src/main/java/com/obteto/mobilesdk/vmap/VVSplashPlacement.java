/*
 * Bit flags for where a splash may play, combined in the placement mask of VVSplash.
 */
package com.obteto.mobilesdk.vmap;

public class VVSplashPlacement {
  public static final int Start = 1 << 0;
  public static final int Mid = 1 << 1;
  public static final int End = 1 << 2;
}
