package app.match;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Encapsulates configuration properties of a match.
 */
public class MatchConfig implements MatchSettings {

  /**
   * Passed to each EngineSettings so that engine paths and opening book names can be resolved.
   */
  private final Context context;
  private List<EngineConfig> engines;
  private int maxDepth;
  private int maxThinkTime;
  private int maxNodes;
  private TournamentMode mode;
  private TournamentLevel level;
  private String name;
  private int initialTimeMin;
  private int incrementTimeSec;
  private int rounds;
  private boolean ponder;
  private int adjudicateDrawMoves;
  private int adjudicateLossScore;
  private boolean useEndGameTables;
  private Uri pgnUri;

  /**
   * Initializes the context reference required for file resolution.
   * @param context The running application context.
   */
  private MatchConfig(final Context context) {
    // Every public constructor chains here first, so the context is set before any engine list is
    // read.
    super();
    this.context = context;
  }

  /**
   * Populates the list of available engine settings from the specified Bundle.
   * @param bundle Bundle with the match settings.
   */
  private void readEngines(final Bundle bundle) {
    // Engines are stored flat as engine_0 up to engine_(n-1) beside engineCount. A missing count
    // reads as 0 and gives an empty list.
    final int engineCount = bundle.getInt("engineCount");
    // A new list replaces any previous one, so calling fromBundle again drops the engines held
    // before.
    this.engines = new ArrayList<>();
    for (int i = 0; i < engineCount; ++i) {
      final EngineConfig config =
          new EngineSettings(
              this.context,
              bundle.getBundle(String.format("engine_%d", i)));
      engines.add(config);
    }
  }

  /**
   * Populates the list of available engine settings from the specified JSONObject.
   * @param jsonObject JSONObject with the match settings.
   */
  private void readEngines(final JSONObject jsonObject) throws JSONException {
    this.engines = new ArrayList<>();
    // getJSONArray throws if the engines key is missing, unlike the Bundle path.
    final JSONArray engineArray = jsonObject.getJSONArray("engines");
    for (int i = 0; i < engineArray.length(); ++i) {
      final EngineConfig config =
          new EngineSettings(
              this.context,
              engineArray.getJSONObject(i));
      engines.add(config);
    }
  }

  /**
   * Writes the engine settings to the specified Bundle.
   * @param bundle Bundle receiving the match settings.
   */
  @SuppressLint("DefaultLocale")
  private void writeEngines(final Bundle bundle) {
    // The count must match the numbered entries, because readEngines fetches exactly that many.
    // For example, two engines give engineCount 2, engine_0 and engine_1.
    bundle.putInt("engineCount", engines.size());
    int i = 0;
    for (final EngineConfig config : engines) {
      bundle.putBundle(String.format("engine_%d", i++), config.toBundle());
    }
  }

  /**
   * Writes the engine settings to the specified JSONObject.
   * @param jsonObject JSONObject receiving the match settings.
   */
  private void writeEngines(final JSONObject jsonObject) throws JSONException {
    final JSONArray engineArray = new JSONArray();
    for (final EngineConfig config : engines) {
      engineArray.put(config.toJson());
    }
    jsonObject.put("engines", engineArray);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String getName() {
    return name;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public JSONObject toJson() throws JSONException {
    final JSONObject jsonObject = new JSONObject();
    jsonObject.put("name", name);
    writeEngines(jsonObject);
    // Enums are stored by name() and read back with valueOf, so renaming a constant breaks
    // settings saved earlier.
    jsonObject.put("mode", mode.name());
    jsonObject.put("level", level.name());
    jsonObject.put("rounds", rounds);
    jsonObject.put("adjudicateLossScore", adjudicateLossScore);
    jsonObject.put("adjudicateDrawMoves", adjudicateDrawMoves);
    jsonObject.put("ponder", ponder);
    jsonObject.put("initialTimeMin", initialTimeMin);
    jsonObject.put("incrementTimeSec", incrementTimeSec);
    jsonObject.put("maxDepth", maxDepth);
    jsonObject.put("maxNodes", maxNodes);
    jsonObject.put("maxThinkTime", maxThinkTime);
    jsonObject.put("useEndGameTables", useEndGameTables);
    if (pgnUri != null) {
      jsonObject.put("pgnUri", pgnUri.toString());
    }
    return jsonObject;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public Bundle toBundle() {
    final Bundle bundle = new Bundle();
    bundle.putString("name", name);
    writeEngines(bundle);
    bundle.putString("mode", mode.name());
    bundle.putString("level", level.name());
    bundle.putInt("rounds", rounds);
    bundle.putInt("adjudicateLossScore", adjudicateLossScore);
    bundle.putInt("adjudicateDrawMoves", adjudicateDrawMoves);
    bundle.putBoolean("ponder", ponder);
    bundle.putInt("initialTimeMin", initialTimeMin);
    bundle.putInt("incrementTimeSec", incrementTimeSec);
    bundle.putInt("maxDepth", maxDepth);
    bundle.putInt("maxNodes", maxNodes);
    bundle.putInt("maxThinkTime", maxThinkTime);
    bundle.putBoolean("useEndGameTables", useEndGameTables);
    if (pgnUri != null) {
      bundle.putString("pgnUri", pgnUri.toString());
    }
    return bundle;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean hasEngine(final EngineConfig engine) {
    // Relies on EngineConfig.equals. EngineSettings compares difficulty, name, protocol and
    // opening book.
    return engines.contains(engine);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean equals(final Object obj) {
    if (this == obj) {
      return true;
    } else if (obj == null) {
      return false;
    } else if (this.getClass() != obj.getClass()){
      return false;
    }

    // Equality uses only the name, so two configs with the same name but different engines or
    // times compare equal.
    String thisName = this.name;
    String otherName = ((MatchConfig)obj).name;
    return thisName == null ? (otherName == null) : thisName.equals(otherName);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public int getAdjudicateDrawMoves() {
    return adjudicateDrawMoves;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public int getInitialTimeMin() {
    return this.initialTimeMin;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean isPonder() {
    return ponder;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public int hashCode() {
    // Only the name contributes, which keeps this consistent with equals. For example, a null name
    // hashes to 31 * 1 + 0 = 31.
    final int prime = 31;
    int result = 1;
    result = prime * result + ((name == null) ? 0 : name.hashCode());
    return result;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public int getRounds() {
    return rounds;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public int getIncrementTimeSec() {
    return this.incrementTimeSec;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public Collection<EngineConfig> getEngines() {
    // Returns a copy, so callers cannot change the engine list of this config.
    return new ArrayList<>(this.engines);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public int getMaxDepth() {
    return maxDepth;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public int getMaxThinkTime() {
    return maxThinkTime;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public TournamentLevel getMode() {
    return level;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public int getAdjudicateLossScore() {
    return adjudicateLossScore;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean isUseEndGameTables() {
    return useEndGameTables;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public int getMaxNodes() {
    return maxNodes;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public Uri getPgnUri() {
    return pgnUri;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public TournamentMode getRoundType() {
    return mode;
  }

  /**
   * Initializes match settings from the specified Bundle.
   * @param configuration Bundle with the match settings.
   */
  public void fromBundle(final Bundle configuration) {
    this.name = configuration.getString("name");
    readEngines(configuration);
    // Mode and level must be present and match a constant, because valueOf rejects null and
    // unknown names.
    this.mode = TournamentMode.valueOf(configuration.getString("mode"));
    this.level = TournamentLevel.valueOf(configuration.getString("level"));
    // Missing numeric and boolean keys fall back to 0 and false in a Bundle.
    this.rounds = configuration.getInt("rounds");
    this.adjudicateLossScore = configuration.getInt("adjudicateLossScore");
    this.adjudicateDrawMoves = configuration.getInt("adjudicateDrawMoves");
    this.ponder = configuration.getBoolean("ponder");
    this.initialTimeMin = configuration.getInt("initialTimeMin");
    this.incrementTimeSec = configuration.getInt("incrementTimeSec");
    this.maxDepth = configuration.getInt("maxDepth");
    this.maxNodes = configuration.getInt("maxNodes");
    this.maxThinkTime = configuration.getInt("maxThinkTime");
    this.useEndGameTables = configuration.getBoolean("useEndGameTables");
    // pgnUri is optional and becomes null when absent.
    this.pgnUri =
        configuration.containsKey("pgnUri") ?
            Uri.parse(configuration.getString("pgnUri")) : null;
  }

  /**
   * Initializes match settings from the specified JSONObject.
   * @param jsonObject JSONObject with the match settings.
   */
  public void fromJSON(final JSONObject jsonObject) throws JSONException {
    // Unlike fromBundle, every key except pgnUri is required, and a missing one throws
    // JSONException.
    this.name = jsonObject.getString("name");
    readEngines(jsonObject);
    this.mode = TournamentMode.valueOf(jsonObject.getString("mode"));
    this.level = TournamentLevel.valueOf(jsonObject.getString("level"));
    this.rounds = jsonObject.getInt("rounds");
    this.adjudicateLossScore = jsonObject.getInt("adjudicateLossScore");
    this.adjudicateDrawMoves = jsonObject.getInt("adjudicateDrawMoves");
    this.ponder = jsonObject.getBoolean("ponder");
    this.initialTimeMin = jsonObject.getInt("initialTimeMin");
    this.incrementTimeSec = jsonObject.getInt("incrementTimeSec");
    this.maxDepth = jsonObject.getInt("maxDepth");
    this.maxNodes = jsonObject.getInt("maxNodes");
    this.maxThinkTime = jsonObject.getInt("maxThinkTime");
    this.useEndGameTables = jsonObject.getBoolean("useEndGameTables");
    this.pgnUri =
        jsonObject.has("pgnUri") ? Uri.parse(jsonObject.getString("pgnUri")) : null;
  }

  /**
   * Initializes match settings from the specified Bundle.
   * @param context Current Android application context.
   * @param configuration Bundle with the match settings.
   */
  public MatchConfig(final Context context, final Bundle configuration) {
    this(context);
    fromBundle(configuration);
  }

  /**
   * Initializes match settings from the specified JSONObject.
   * @param context Current Android application context.
   * @param jsonObject JSONObject with the match settings.
   */
  public MatchConfig(final Context context, final JSONObject jsonObject) throws JSONException {
    this(context);
    fromJSON(jsonObject);
  }

  /**
   * Initializes match settings from the specified values.
   * @param context Current Android application context.
   * @param name Name of the settings.
   * @param engines Collection of engines for the match.
   * @param mode Mode in which the rounds are played.
   * @param level Level the match is played at.
   * @param rounds Count of rounds in the match.
   * @param adjudicateLossScore Score used to adjudicate lost games.
   * @param adjudicateDrawMoves Move count used to adjudicate drawn games.
   * @param ponder A value indicating whether individual engines should ponder.
   * @param initialTimeMin Initial game time in minutes.
   * @param incrementTimeSec Number of seconds per move to add to a player's allocated time.
   * @param maxDepth The maximum plies search depth to search for.
   * @param maxNodes The maximum nodes to evaluate in search.
   * @param maxThinkTime The maximum think time per move.
   * @param useEndGameTables A value indicating whether EndGame tablebases should be used.
   * @param pgnUri Universal resource identifier for the file storing the game results.
   */
  public MatchConfig(
      final Context context,
      final String name,
      final Collection<EngineConfig> engines,
      final TournamentMode mode,
      final TournamentLevel level,
      final int rounds,
      final int adjudicateLossScore,
      final int adjudicateDrawMoves,
      final boolean ponder,
      final int initialTimeMin,
      final int incrementTimeSec,
      final int maxDepth,
      final int maxNodes,
      final int maxThinkTime,
      final boolean useEndGameTables,
      final Uri pgnUri) {

    this(context);
    this.name = name;
    // Copies the given collection, so later changes by the caller do not affect this config.
    this.engines = new ArrayList<>(engines);
    this.mode = mode;
    this.level = level;
    this.rounds = rounds;
    this.adjudicateLossScore = adjudicateLossScore;
    this.adjudicateDrawMoves = adjudicateDrawMoves;
    this.ponder = ponder;
    this.initialTimeMin = initialTimeMin;
    this.incrementTimeSec = incrementTimeSec;
    this.maxDepth = maxDepth;
    this.maxNodes = maxNodes;
    this.maxThinkTime = maxThinkTime;
    this.useEndGameTables = useEndGameTables;
    this.pgnUri = pgnUri;
  }
}
