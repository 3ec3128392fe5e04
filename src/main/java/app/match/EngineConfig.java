package app.match;

import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

import app.search.OpeningBook;

/**
 * Defines an engine profile used in tournament of matches.
 */
public interface EngineConfig {

  /**
   * Returns a Bundle form of the engine configuration.
   * @return A Bundle form of the engine configuration.
   */
  Bundle toBundle();

  /**
   * Returns the engine search difficulty.
   * @return The engine search difficulty.
   */
  int getDifficulty();

  /**
   * Returns an opening book configuration to include in engine search, if one has been configured.
   * @return An opening book configuration to include in engine search, if configured.
   */
  OpeningBook getOpeningBook();

  /**
   * Returns the user-assigned name of the engine profile.
   * @return The user-assigned name of the engine profile.
   */
  String getName();

  /**
   * Returns the protocol configuration to initialize the engine with.
   * @return The protocol configuration to initialize the engine with.
   */
  app.engine.options.EngineConfig getProtocol();

  /**
   * Returns the JSON representation of an engine configuration.
   * @return The JSON representation of an engine configuration.
   */
  JSONObject toJson() throws JSONException;
}
