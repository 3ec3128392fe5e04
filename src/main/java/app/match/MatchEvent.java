package app.match;

/**
 * Identifies supported match events.
 */
public enum MatchEvent {

  /**
   * Constant order fixes the ordinals, so new events belong at the end if ordinals are stored.
   */
  STATUS_CHANGED,
  MATCH_STARTED,
  MATCH_COMPLETED,
}
