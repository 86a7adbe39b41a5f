/*
 * Exposes the package's C2D_MESSAGE permission name as a compile-time string constant.
 */
package com.norbero.cloud_full;

public final class Manifest {
  public static final class permission {
    public static final String C2D_MESSAGE = "com.norbero.cloud_full.permission.C2D_MESSAGE";
  }
}
