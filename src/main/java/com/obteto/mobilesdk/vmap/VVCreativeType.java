/*
 * Bit flags for creative kinds, combined with | and tested with &; Content is zero.
 */
package com.obteto.mobilesdk.vmap;

public class VVCreativeType {
  public static final int Content = 0;
  public static final int Linear = 1 << 0;
  public static final int NonLinear = 1 << 1;
  public static final int Companion = 1 << 2;
  public static final int Icon = 1 << 3;
}
