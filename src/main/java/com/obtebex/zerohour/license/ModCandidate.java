package com.obtebex.zerohour.license;

import java.io.File;
import java.util.ArrayList;

/**
 * baseDir, folder, inGenerals and excludedDir are fixed when built. entries and movable are left for
 * callers to fill and mark.
 */
public final class ModCandidate {
  public final File baseDir;
  public final File folder;
  public final boolean inGenerals;
  public final File excludedDir;
  public final ArrayList entries = new ArrayList();
  public boolean movable;

  public ModCandidate(File baseDir, File folder, boolean inGenerals, File excludedDir) {
    this.baseDir = baseDir;
    this.folder = folder;
    this.inGenerals = inGenerals;
    this.excludedDir = excludedDir;
  }
}
