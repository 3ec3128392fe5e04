/*
 * Runs a tournament by generating every match up front from the settings and moving each one from
 * the pending list to a single current match and then to the completed list. Playing starts the
 * head of the pending list through the host; the finished game comes back through recordResult, is
 * posted to the handler, recorded in completeMatch, and the next match is started until none
 * remain and the status becomes COMPLETED. The three match collections and currentMatch are shared
 * state guarded by lock, while the listener list uses the object's own monitor. Status changes and
 * match starts rewrite the registry file and notify listeners. isAllowed gates the actions in
 * execute as a small state machine.
 */
package app.match;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;

import app.chess.AppSettings;
import app.chess.game.EnginePlayer;
import app.engine.EngineRole;
import app.pgn.GameRecord;
import app.pgn.PgnWriter;
import chess.GameResult;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChessTournament implements Tournament {
	
	private String id;
	
	private final Context context;
	/**
	 * Host that finds the running game for a match and starts new tournament games.
	 */
	private final AppSettings host;
	
	private MatchSettings config;
	private List<TournamentMatch> completeMatches;
	private final List<MatchListener> listeners = new ArrayList<MatchListener>();
	/**
	 * Guards pendingMatches, completeMatches and currentMatch.
	 */
	private final Object lock = new Object();
	/**
	 * Matches not yet started, in generation order; the head is the next one played.
	 */
	private List<TournamentMatch> pendingMatches;
	/**
	 * The single match in progress, or null between matches.
	 */
	private TournamentMatch currentMatch;
	/**
	 * The no-argument Handler binds to the looper of the thread that builds the tournament, so
	 * completeMatch always runs there.
	 */
	private final Handler handler;
	private TournamentStatus status;
	
	private ChessTournament(Context context, AppSettings host) {
		this.context = context;
		this.host = host;
		handler = new Handler();
	}
	
	/**
	 * Create a tournament
	 * @param context
	 * @param settings
	 */
	public ChessTournament(Context context, AppSettings host, MatchSettings settings) {
		this(context, host);
		id = UUID.randomUUID().toString();
		config = settings;
		// A new tournament waits in READY with all of its matches already queued.
		status = TournamentStatus.READY;
		
		createMatches();
	}
	
	/**
	 * Load the specified tournament.
	 * @param context
	 * @param json A tournament stored in private storage.
	 * @see TournamentRegistry
	 */
	public ChessTournament(Context context, AppSettings host, JSONObject json) throws JSONException {
		this(context, host);
		// Restores status and all three match lists as saved; no matches are generated.
		load(json);
	}

	@Override
	public String getId() {
		return this.id;
	}
	
	@Override
	public TournamentStatus getRules() {
		return this.status;
	}
	
	@Override
	public String getName() {
		return this.config.getName();
	}

	/**
	 * A match is one game.
	 */
	@Override
	public int getGamesPerMatch() {
		return 1;
	}

	@Override
	public MatchSettings getSettings() {
		return this.config;
	}
	
	@Override
	public int getRoundCount() {
		return this.config.getRounds();
	}

	@Override
	public int getMatchCount() {
		synchronized(this.lock) {
			// Matches only move between the lists, so this total stays constant for the life of
			// the tournament.
			return this.pendingMatches.size() + this.completeMatches.size() + (this.currentMatch != null ? 1 : 0);
		}
	}

	@Override
	public int getPlayedCount() {
		return this.getPlayedMatchCount();
	}

	@Override
	public int getTotalCount() {
		return this.getMatchCount();
	}

	@Override
	public int getPlayedGameCount() {
		return this.getPlayedMatchCount() * this.getGamesPerMatch();
	}

	@Override
	public int getTotalGameCount() {
		return this.getMatchCount() * this.getGamesPerMatch();
	}

	@Override
	public synchronized boolean addListener(MatchListener listener) {
		// A listener equal to one already added is rejected and false is returned.
		if (!this.listeners.contains(listener)) {
			this.listeners.add(listener);
			return true;
		} else {
			return false;
		}
	}

	@Override
	public synchronized boolean removeListener(MatchListener listener) {
		if (this.listeners.contains(listener)) {
			this.listeners.remove(listener);
			return true;
		} else {
			return false;
		}
	}

	@Override
	public Collection<TournamentMatch> getPlayers() {
		synchronized(this.lock) {
			// A copy, so callers can iterate while completeMatch appends to the list.
			return new ArrayList<TournamentMatch>(this.completeMatches);
		}
	}

	@Override
	public Collection<EngineSummary> getEngines() {
		List<EngineSummary> summaries = new ArrayList<EngineSummary>();
		
		final Collection<EngineConfig> engines = this.config.getEngines(); 
		synchronized(this.lock) {
			// player is every engine
			for (EngineConfig whiteEngine : engines) {
				List<EngineResult> engineResults = new ArrayList<EngineResult>();
				float allScore = 0.0f;
				float allWeight = 0.0f;
				// opponent is every engine but player
				for (EngineConfig blackEngine : engines) {
					// Reference comparison skips the engine itself as its own opponent.
					if (whiteEngine == blackEngine) {
						continue;
					}
					
					List<GameResult> opponentScores = new ArrayList<GameResult>();
					float opponentScore = 0.0f;
					float opponentWeight = 0.0f;
					
					// obtain the list of matches 
					Collection<TournamentMatch> homeMatches = findMatchesBetween(whiteEngine, blackEngine);
					for (TournamentMatch homeMatch : homeMatches) {
						// obtain score
						GameResult score = homeMatch.getScore(whiteEngine);
						// Only scored games add weight. For example, two completed games against
						// one opponent give opponentWeight 2 and add 2 to allWeight.
						if (score != null) {
							allScore += score.getScore();
							opponentScore += score.getScore();
							opponentScores.add(score);
							allWeight++;
							opponentWeight++;
						}
					}
					
					engineResults.add(new EngineResultImpl(blackEngine, opponentScore, opponentWeight, 0, opponentScores));
				}
				
				summaries.add(new EngineSummaryImpl(whiteEngine, allScore, allWeight, engineResults));
			} 
		}
		
		// sort ranks by score
		Collections.sort(summaries, (EngineSummary o1, EngineSummary o2) -> {
			return ChessTournament.compareRanking(o1, o2);
		});
		
		return summaries;
	}
	
	/**
	 * Returns 1 when o1 scores lower, which puts higher totals first; equal totals give 0.
	 */
	private static int compareRanking(EngineSummary o1, EngineSummary o2) {
	    if (o1.getScore() < o2.getScore()) {
	    	return 1;
	    }
	    if (o1.getScore() > o2.getScore()) {
	    	return -1;
	    }
	    
	    return 0;
	}

	@Override
	public int getCurrentRound() {
		synchronized(this.lock) {
			// calculate the round from the played matches count
			return this.getPlayedMatchCount() > 0 ? ((this.getPlayedMatchCount() - 1) * this.getRoundCount() / this.getMatchCount()) + 1 : 0;
		}
	}

	@Override
	public int getPlayedMatchCount() {
		synchronized(this.lock) {
			// Total minus pending, so a match in progress already counts as played.
			return this.getMatchCount() - this.pendingMatches.size();
		}
	}
	
	private void completeMatch(TournamentMatch match, GameRecord logs, GameResult whiteScore, GameResult blackScore) {
		synchronized(this.lock) {
			// A result for any match other than the current one is ignored; matches compare by id.
			if (this.currentMatch != null && this.currentMatch.equals(match)) {
				// record the match result
				this.currentMatch.setResult(logs, whiteScore, blackScore);
				
				// export game when needed
				Uri uri = this.config.getPgnUri();
				if (uri != null) {
					this.exportGame(logs, uri);
				}
				
				// add to match history
				this.completeMatches.add(this.currentMatch);
				
				// Must be cleared before startNextMatch, which would otherwise take this match as
				// still current and consider restarting it.
				this.currentMatch = null;
				
				// notify all listerners
				this.emitEventWithValue(MatchEvent.MATCH_COMPLETED, match);
				
				// start _next_ match
				if (this.status != TournamentStatus.CANCELLED && this.status != TournamentStatus.PAUSED) {
					// start another match when tournament isn't cancelled or paused
					this.startNextMatch();
				}
			}
		}
	}

	/**
	 * Only the status changes; the match lists stay so standings remain readable, and CLOSE
	 * becomes the one allowed action.
	 */
	private void cancel() {
		// cancel the tournament, to remove it settings should call the close method
		this.setStatus(TournamentStatus.CANCELLED);
		
	}

	/**
	 * The registry matches tournaments by settings name when unregistering.
	 */
	private void close() {
		// unregister this tournament from registry
		TournamentRegistry.unregister(context, this);
		
	}

	private void pause() {
		// pause the tournament, no further matches are started
		this.setStatus(TournamentStatus.PAUSED);
	}

	/**
	 * Called from READY or PAUSED. startNextMatch either restarts a current match the host has no
	 * game for or starts the next pending one.
	 */
	private void play() {
		this.setStatus(TournamentStatus.PLAYING);
		this.startNextMatch();
	}
	
	/**
	 * These share the monitor with addListener and removeListener, so the list cannot change
	 * during a broadcast. Listeners run on the calling thread.
	 */
	private synchronized void emitEvent(MatchEvent event) {
		this.emitEventWithValues(event, null, null);
	}
	
	private synchronized void emitEventWithValue(MatchEvent event, Object data) {
		this.emitEventWithValues(event, data, null);
	}
	
	private synchronized void emitEventWithValues(MatchEvent event, Object data, Object user) {
		for (MatchListener listener : this.listeners) {
			listener.onEvent(event, data, user);
		}
	}
	
	/**
	 * Queues every match for every round. Even rounds set colorfliped, so the higher-index engine
	 * is white. With engines A, B, C in round robin, round 0 yields B–A, C–A, C–B and round 1
	 * yields A–B, A–C, B–C, white first. Round robin gives n(n-1)/2 matches per round; gauntlet
	 * gives n-1.
	 */
	private void createMatches() {
		this.pendingMatches = new ArrayList<TournamentMatch>();
		this.completeMatches = new ArrayList<TournamentMatch>();
		
		// generate matches from settings
		for (int round = 0; round < this.config.getRounds(); ++round) {
			boolean colorfliped = round % 2 == 0;
			// The order of the settings' engine collection fixes the pairings and, for gauntlet,
			// which engine plays every match.
			List<EngineConfig> engines = new ArrayList<EngineConfig>(this.config.getEngines());
			
			// generate
			switch (this.config.getRoundType()) {
				case ROUND_ROBIN:
					// create matches using round robin
					// each player must play with the remaining opponents
					for (int homePlayer = 0; homePlayer < engines.size() - 1; ++homePlayer) {
						for (int opponent = homePlayer + 1; opponent < engines.size(); ++opponent) {
							EngineConfig whiteEngine = engines.get( colorfliped ? opponent : homePlayer );
							EngineConfig blackEngine = engines.get( colorfliped ? homePlayer : opponent );
							
							this.pendingMatches.add(new ChessMatch(context, whiteEngine, blackEngine, round));
						}
					}
					break;
				case GAUNTLET:
					// create matches using gauntlet
					// only one player and the remaining opponents playing
					for (int opponent = 1; opponent < engines.size(); ++opponent) {
						// Index 0 is the gauntlet engine, facing each other engine once per round.
						EngineConfig whiteEngine = engines.get( colorfliped ? opponent : 0 );
						EngineConfig blackEngine = engines.get( colorfliped ? 0 : opponent );
						
						this.pendingMatches.add(new ChessMatch(context, whiteEngine, blackEngine, round));
					}
					break;
			}
		}
	}
	
	private EnginePlayer buildGame(TournamentMatch match, EngineRole role) {
		if (role != EngineRole.WHITE_PLAYER && role != EngineRole.BLACK_PLAYER) {
			throw new RuntimeException("Invalid tournament engine role.");
		}
		
		// engine
		final EngineConfig engine = role == EngineRole.WHITE_PLAYER ? match.getWhiteEngine() : match.getBlackEngine();
		
		// A restored match whose engine was removed from the settings fails here.
		if (!this.config.hasEngine(engine)) {
			throw new RuntimeException("Invalid tournament match definition. Engine name not found: " + engine.getName());
		}
		
		// initialize defaults: blitz
		int time = 0, nodes = 0;
		int depth = 0;
		
		switch (this.config.getMode()) {
			case TIME_PER_MOVE:
				// Seconds become milliseconds, so 10 becomes 10000; a value below 1 becomes -1.
				time = this.config.getMaxThinkTime() < 1 ? -1 : this.config.getMaxThinkTime() * 1000;
				break;
			case SEARCH_DEPTH:
				depth = this.config.getMaxDepth();
				break;
			case NODES:
				nodes = this.config.getMaxNodes(); 
			default:
				break;
		}
		
		return new EnginePlayer(
			context,
			// player role
			role,
			engine.getProtocol(),
			engine.getOpeningBook(),
			engine.getDifficulty(),
			// duration
			time,
			// depth
			depth,
			// nodes
			nodes,
			this.config.isUseEndGameTables());
	}
	
	/**
	 * IOException is caught here, so a failed export does not stop the match from being recorded
	 * or the next one from starting.
	 */
	private void exportGame(GameRecord logs, Uri pgnUri) {
		try {
			// use PGN format to write it
			PgnWriter.writeGame(this.context, logs, pgnUri);
		} catch(IOException e) {
			String.format("Unable to export game to pgn file: %s", pgnUri.getPath());
		}
	}
	
	/**
	 * Searches completed matches only and accepts either colour order, comparing engines with
	 * equals.
	 */
	private Collection<TournamentMatch> findMatchesBetween(EngineConfig whiteEngine, EngineConfig blackEngine) {
		synchronized(this.lock) {
			List<TournamentMatch> matches = new ArrayList<TournamentMatch>();
			for (TournamentMatch s : this.completeMatches) {
				if ( (s.getWhiteEngine().equals(whiteEngine) && 
					s.getBlackEngine().equals(blackEngine)) ||
					(s.getWhiteEngine().equals(blackEngine) && 
					s.getBlackEngine().equals(whiteEngine))) {
					matches.add(s);
				}
			}
			
			return matches;
		}
	}

	private void readCompleteMatches(JSONObject json) throws JSONException {
		// getJSONArray throws when the key is missing, so this list is required when loading.
		JSONArray completeMatchesList = json.getJSONArray("completeMatches");
		
		this.completeMatches = new ArrayList<TournamentMatch>();
		for (int i = 0; i < completeMatchesList.length(); ++i) {
			this.completeMatches.add(new ChessMatch(this.context, completeMatchesList.getJSONObject(i)));
		}
	}

	private void readCurrentMatch(JSONObject json) throws JSONException {
		// Optional, mirroring writeCurrentMatch, which writes the key only while a match is in
		// progress.
		if (json.has("currentMatch")) {
			this.currentMatch = new ChessMatch(this.context, json.getJSONObject("currentMatch"));
		}
	}

	private void readPendingMatches(JSONObject json) throws JSONException {
		JSONArray pendingMatchesList = json.getJSONArray("pendingMatches");
		
		this.pendingMatches = new ArrayList<TournamentMatch>();
		for (int i = 0; i < pendingMatchesList.length(); ++i) {
			this.pendingMatches.add(new ChessMatch(this.context, pendingMatchesList.getJSONObject(i)));
		}
	}
	
	private void saveRegistry() {
		// Rewrites the stored list of every registered tournament, serializing each one's current
		// state.
		TournamentRegistry.saveAll(context);
	}
	
	private void setStatus(TournamentStatus newStatus) {
		// Status is set first, then persisted, then announced, so listeners already see the new
		// value saved.
		this.status = newStatus;
		
		this.saveRegistry();
		
		this.emitEvent(MatchEvent.STATUS_CHANGED);
	}

	/**
	 * Decides under the lock and then saves and emits outside it. With a current match, it
	 * restarts only if the host has no game for it, for example after reload; otherwise nothing
	 * happens. Without one, the pending head is started. With neither, the tournament completes.
	 */
	private void startNextMatch() {
		boolean startMatch = false, completeTournament = false;
		synchronized(this.lock) {
			if (this.currentMatch != null) {
				if (this.host.findTournamentGame(this, this.currentMatch) == null) {
					// no game exists for the current match, start it again
					// build player objects
					final EnginePlayer whitePlayer = this.buildGame(this.currentMatch, EngineRole.WHITE_PLAYER);
					final EnginePlayer blackPlayer = this.buildGame(this.currentMatch, EngineRole.BLACK_PLAYER);
					this.host.startTournamentGame(this, this.currentMatch, whitePlayer, blackPlayer);
					
					startMatch = true;
				}
			} else {
				// if there are any pending match, initialize
				if (this.pendingMatches.size() > 0) {
					TournamentMatch match = this.pendingMatches.get(0);
					// build player objects
					final EnginePlayer whitePlayer = this.buildGame(match, EngineRole.WHITE_PLAYER);
					final EnginePlayer blackPlayer = this.buildGame(match, EngineRole.BLACK_PLAYER);
					this.host.startTournamentGame(this, match, whitePlayer, blackPlayer);
					
					// match has started at this point, also move match from pending to active
					this.pendingMatches.remove(match);
					
					this.currentMatch = match;
					
					startMatch = true;
				} else {
					if (this.currentMatch == null) {
						// all matches were played, mark tournament as complete
						completeTournament = true;
					}
				}
			}
		}
		
		if (startMatch) {
			this.saveRegistry();

			emitEvent(MatchEvent.MATCH_STARTED);
		}
		if (completeTournament) {
			// setStatus persists the state and emits STATUS_CHANGED.
			this.setStatus(TournamentStatus.COMPLETED);
		}
	}

	private void writeCompleteMatches(JSONObject json) throws JSONException {
		JSONArray completeMatchesList = new JSONArray();
		for (int i = 0; i < this.completeMatches.size(); ++i) {
			completeMatchesList.put(this.completeMatches.get(i).toJson());
		}
		
		json.put("completeMatches", completeMatchesList);
	}

	private void writeCurrentMatch(JSONObject json) throws JSONException {
		if (this.currentMatch != null) {
			json.put("currentMatch", this.currentMatch.toJson());
		}
	}

	private void writePendingMatches(JSONObject json) throws JSONException {
		JSONArray pendingMatchesList = new JSONArray();
		for (int i = 0; i < this.pendingMatches.size(); ++i) {
			pendingMatchesList.put(this.pendingMatches.get(i).toJson());
		}
		
		json.put("pendingMatches", pendingMatchesList);
	}
	
	private boolean canCloseWhenCancelled(TournamentAction action) {
		boolean r = false;
		switch(action) {
			case CLOSE:
				// close killed tournament
				r = true;
				break;
			default:
				break;
		}
		
		return r;
	}

	private boolean canCloseWhenCompleted(TournamentAction action) {
		boolean r = false;
		switch(action) {
			case CLOSE:
				// close completed tournament
				r = true;
				break;
			default:
				break;
		}
		
		return r;
	}

	private boolean canPlayWhenPaused(TournamentAction action) {
		boolean r = false;
		switch(action) {
			case CANCEL:
				// kill tournament
				r = true;
				break;
			case PLAY:
				// start tournament
				r = true;
				break;
			default:
				break;
		}
		
		return r;
	}

	private boolean canPauseWhenPlaying(TournamentAction action) {
		boolean r = false;
		switch(action) {
			case CANCEL:
				// kill tournament
				r = true;
				break;
			case PAUSE:
				// stop tournament
				r = true;
				break;
			default:
				break;
		}
		
		return r;
	}

	private boolean canPlayWhenReady(TournamentAction action) {
		boolean r = false;
		switch(action) {
			case CANCEL:
				// kill tournament
				r = true;
				break;
			case PLAY:
				// start tournament
				r = true;
				break;
			default:
				break;
		}
		
		return r;
	}
	
	
	/**
	 * Status is read with valueOf from the name toJson wrote; an unknown name throws
	 * IllegalArgumentException.
	 */
	public void load(JSONObject json) throws JSONException {
		this.id = json.getString("id");
		this.config = new MatchConfig(this.context, json.getJSONObject("definition"));
		this.status = TournamentStatus.valueOf(json.getString("status"));
		
		this.readPendingMatches(json);
		this.readCompleteMatches(json);
		this.readCurrentMatch(json);
	}
	
	@Override
	public JSONObject toJson() throws JSONException {
		final JSONObject json = new JSONObject();
		
		json.put("id", this.id);
		json.put("definition", this.config.toJson());
		json.put("status", this.status.name());
		
		this.writePendingMatches(json);
		this.writeCompleteMatches(json);
		this.writeCurrentMatch(json);
		
		return json;
	}
	
	@Override
	public void recordResult(TournamentMatch match, GameRecord logs, GameResult whiteScore, GameResult blackScore) {
		// Returns at once; the recording, the next match start and the listener events all run
		// later on the handler's thread.
		this.handler.post(() -> ChessTournament.this.completeMatch(match, logs, whiteScore, blackScore));
	}

	@Override
	public TournamentMatch getCurrentPlayer() {
		return currentMatch;
	}

	@Override
	public boolean isAllowed(TournamentAction action) {
		boolean r = false;
		// READY and PAUSED allow PLAY and CANCEL, PLAYING allows PAUSE and CANCEL, and COMPLETED
		// and CANCELLED allow only CLOSE.
		switch(this.status) {
			case CANCELLED:
				r = this.canCloseWhenCancelled(action);
				break;
			case COMPLETED:
				r = this.canCloseWhenCompleted(action);
				break;
			case PAUSED:
				r = this.canPlayWhenPaused(action);
				break;
			case PLAYING:
				r = this.canPauseWhenPlaying(action);
				break;
			case READY:
				r = this.canPlayWhenReady(action);
				break;
			default:
				break;
		}
		
		return r;
	}
	
	@Override
	public void execute(TournamentAction action) {
		// An action not allowed in the current status is ignored without error.
		if (this.isAllowed(action)) {
			switch(action) {
				case CANCEL:
					this.cancel();
					break;
				case CLOSE:
					this.close();
					break;
				case PAUSE:
					this.pause();
					break;
				case PLAY:
					this.play();
					break;
			}
		}
	}

	@Override
	public TournamentMatch getMatch(String id) {
		synchronized(this.lock) {
			// Looks in the current match first, then pending, then completed, and returns null
			// when no id matches.
			if (this.currentMatch != null && this.currentMatch.getId().equals(id)) {
				return this.currentMatch;
			}
			for (TournamentMatch s : this.pendingMatches) {
				if (s.getId().equals(id)) {
					return s;
				}
			}
			for (TournamentMatch s : this.completeMatches) {
				if (s.getId().equals(id)) {
					return s;
				}
			}
			
			return null;
		}
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		ChessTournament other = (ChessTournament) obj;
		// Identity is the id alone, consistent with hashCode below.
		if (this.id == null) {
			if (other.id != null) {
				return false;
			}
		} else if (!this.id.equals(other.id)) {
			return false;
		}
		return true;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((this.id == null) ? 0 : this.id.hashCode());
		return result;
	}
}
