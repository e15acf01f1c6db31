/*
 * Holds a nested permission class that declares no members.
 */
package com.dravalia;

public final class Manifest {
  public static final class permission {
  }
}
