/*
 * Runs each given Runnable on its own newly started thread. The private constructor leaves
 * execute() as the only entry point.
 */
package fr.braratec.printoid.wear.api;

import android.support.annotation.NonNull;

public class CommandExecutor extends Thread {

  private final Runnable mRunnable;

  private CommandExecutor(@NonNull Runnable runnable) {
    mRunnable = runnable;
  }

  @Override
  public void run() {
    super.run();

    mRunnable.run();
  }

  public static void execute(@NonNull Runnable runnable) {
    new CommandExecutor(runnable).start();
  }
}
