/*
 * Exposes a permission name as a string constant, grouped in a nested class.
 */
package io.soltenix.app;

public final class Manifest {
  public static final class permission {
    /**
     * For push notifications
     */
    public static final String C2D_MESSAGE = "com.dralenia.peig.permission.C2D_MESSAGE";
  }
}
