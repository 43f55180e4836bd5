/*
 * Holds what scanForGameFiles finds, plus its bookkeeping: how many directories were read, how
 * long the scan took and whether a limit stopped it.
 */
package com.obtebex.zerohour.license;

import java.util.ArrayList;
import java.util.HashSet;

/** Result of a game-install scan */
public final class ScanResult {
  public final ArrayList<String> iniPaths = new ArrayList<>();
  /**
   * Contains only paths already in iniPaths whose folder also has all three required files.
   */
  public final HashSet<String> completePaths = new HashSet<>();
  public final ArrayList<String> partialPaths = new ArrayList<>();
  public final ArrayList<String> archivePaths = new ArrayList<>();
  /**
   * archiveSizes and archiveTypes are index-aligned with archivePaths.
   */
  public final ArrayList<Long> archiveSizes = new ArrayList<>();
  public final ArrayList<String> archiveTypes = new ArrayList<>();
  public final ArrayList<String> searchRoots = new ArrayList<>();
  public int scannedCount;
  public long elapsedMillis;
  public boolean limitReached;
}
