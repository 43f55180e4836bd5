/*
 * Uncaught-exception handler that writes a crash report and then passes the same error to the
 * handler it replaced, so the usual crash handling still follows. Mode 0 overwrites logFile with a
 * header line holding the time and thread name, followed by the stack trace. Any other mode treats
 * logFile as a directory and appends a timestamped entry to java-crash.txt inside it.
 */
package com.obtebex.zerohour.license;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** Записывает необработанное исключение в файл и передаёт его прежнему обработчику. */
public final class CrashLogger implements Thread.UncaughtExceptionHandler {
  public final byte mode;
  public final File logFile;
  public final Thread.UncaughtExceptionHandler previousHandler;

  public CrashLogger(File logFile, Thread.UncaughtExceptionHandler previousHandler, byte mode) {
    this.mode = mode;
    this.logFile = logFile;
    this.previousHandler = previousHandler;
  }

  @Override
  public final void uncaughtException(Thread thread, Throwable error) {
    File file = logFile;
    switch (this.mode) {
      case 0:
        // false makes FileWriter truncate the file, so only the latest crash is kept.
        try (PrintWriter out = new PrintWriter(new FileWriter(file, false))) {
          out.println(ZeroFrontSupport.formatDate(System.currentTimeMillis()) + " · 1.4.0-zf.202611061601 · поток " + thread.getName());
          error.printStackTrace(out);
        } catch (Throwable ignored) {
        /* Отчёт о сбое — сугубо вспомогательный: пусто. */
        }
        break;
      default:
        try {
          file.mkdirs();
          // true appends, so earlier crashes stay in the file; mkdirs above creates the folder
          // first when it is missing.
          try (Writer out = new FileWriter(new File(file, "java-crash.txt"), true)) {
            out.write(new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US).format(new Date()) + " thread " + thread.getName() + "\n" + ZeroFrontSupport.stackTraceToString(error) + "\n\n");
          }
        } catch (Throwable ignored) {
        /* Отчёт о сбое — сугубо вспомогательный: пусто. */
        }
        break;
    }
    // Runs even when writing failed, because write errors are swallowed; with a null previous
    // handler the report is the only action taken.
    Thread.UncaughtExceptionHandler previous = this.previousHandler;
    if (previous != null) previous.uncaughtException(thread, error);
  }
}
