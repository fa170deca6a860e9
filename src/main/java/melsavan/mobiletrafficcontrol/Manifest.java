/*
 * Holds the package-scoped C2D_MESSAGE permission name as a string constant.
 */
package melsavan.mobiletrafficcontrol;

public final class Manifest {
  public static final class permission {
    public static final String C2D_MESSAGE="melsavan.mobiletrafficcontrol.permission.C2D_MESSAGE";
  }
}
