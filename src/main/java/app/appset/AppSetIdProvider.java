package app.appset;

import f4.h_2;

/**
 * Gives access to the App Set ID.
 */
public interface AppSetIdProvider {

  /**
   * Returns a task that yields the App Set ID.
   */
  h_2<AppSetIdResult> getAppSetIdTask();
}
