/*
 * Holds an ini file's lines in memory as raw strings, so lines without a key survive a rewrite
 * unchanged. load fills the list, and get and put match keys case-insensitively on the trimmed
 * text before the first '='. put sets dirty only when a value actually changes, and save checks
 * that flag before writing anything.
 */
package com.obtebex.zerohour.license;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;

/** Строки ini-файла в памяти: чтение, правка по ключу «ключ = значение» и запись. */
public final class IniFile {
  public final File file;
  public final ArrayList lines = new ArrayList();
  public boolean dirty;

  public static String keyOf(String line) {
    int eq = line.indexOf('=');
    // A line that starts with '=' (eq 0) or has no '=' (eq -1) yields no key and so never matches.
    return eq > 0 ? line.substring(0, eq).trim() : null;
  }

  public IniFile(File file) {
    this.file = file;
  }

  public final String get(String key) {
    for (Object item : lines) {
      String k = keyOf((String) item);
      // Only the first matching line counts; later lines with the same key are ignored by get and
      // put.
      if (!key.equalsIgnoreCase(k)) continue;
      int eq = ((String) item).indexOf('=');
      return eq > 0 ? ((String) item).substring(eq + 1).trim() : null;
    }
    return null;
  }

  public static IniFile load(File preferred, File fallback) throws IOException {
    IniFile ini = new IniFile(preferred);
    // A missing preferred file falls back to the second file; if neither exists, the result is
    // empty and not dirty.
    File source = preferred.isFile() ? preferred : fallback;
    if (source == null || !source.isFile()) return ini;
    /* Прочитанное из запасного файла помечается изменённым, чтобы при сохранении попасть в основной. */
    try (BufferedReader reader = new BufferedReader(new FileReader(source))) {
      for (String line; (line = reader.readLine()) != null; ) ini.lines.add(line);
    }
    ini.dirty = source != preferred;
    return ini;
  }

  public final void put(String key, String value) {
    for (int i = 0; i < lines.size(); i++) if (key.equalsIgnoreCase(keyOf((String) lines.get(i)))) {
      String old = (String) lines.get(i);
      int eq = old.indexOf('=');
      // Example: an existing "Res = 1280" line with value "1280" leaves both the line and dirty
      // untouched.
      if (!value.equals(eq > 0 ? old.substring(eq + 1).trim() : null)) {
        lines.set(i, Strings.concat3(key, " = ", value));
        dirty = true;
      }
      return;
    }
    // An absent key is appended after every existing line.
    lines.add(Strings.concat3(key, " = ", value));
    dirty = true;
  }

  /** Пишет все строки в файл, если содержимое изменено. */
  public final void save() throws IOException {
    if (!dirty) return;
    File parent = file.getParentFile();
    if (parent != null && !parent.isDirectory()) parent.mkdirs();
    try (PrintWriter out = new PrintWriter(new FileWriter(file, false))) {
      // Each line ends with '\n' on every platform, and the whole file is rewritten.
      for (Object line : lines) out.print((String) line + '\n');
    }
    dirty = false;
  }
}
