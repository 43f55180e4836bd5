package com.obtebex.zerohour.license;

import java.io.File;
import java.util.ArrayList;

/**
 * root, alternate, isDefault and output are fixed when built. entries and scanned are left for
 * callers to fill and mark.
 */
public final class ModCandidate {
  public final File root;
  public final File alternate;
  public final boolean isDefault;
  public final File output;
  public final ArrayList entries = new ArrayList();
  public boolean scanned;

  public ModCandidate(File datRoot, File misRoot, boolean isDefault, File output) {
    this.root = datRoot;
    this.alternate = misRoot;
    this.isDefault = isDefault;
    this.output = output;
  }
}
