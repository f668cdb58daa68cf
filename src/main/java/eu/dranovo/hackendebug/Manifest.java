/*
 * Holds one permission name as a string constant for use elsewhere in the app.
 */
package eu.dranovo.hackendebug;

public final class Manifest {
  public static final class permission {
    public static final String C2D_MESSAGE=
        "eu.dranovo.hackendebug.permission.C2D_MESSAGE";
  }
}
