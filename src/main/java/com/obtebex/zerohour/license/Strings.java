/*
 * Static helpers that join two or three strings through one StringBuilder; the first argument must
 * be non-null.
 */
package com.obtebex.zerohour.license;

public abstract class Strings {
  public static String concat(String first, String second) {
    return new StringBuilder(first).append(second).toString();
  }

  public static String concat3(String first, String second, String third) {
    return new StringBuilder(first).append(second).append(third).toString();
  }
}
