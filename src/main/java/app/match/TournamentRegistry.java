package app.match;

import android.content.Context;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

import app.chess.AnalyticsTracker;
import app.chess.AppSettings;
import app.chess.ErrorCode;
import app.chess.LocalizedException;
import app.engine.EngineRegistry;

/**
 * Represents the load and save operations to the tournaments storage.
 */
public class TournamentRegistry {
	
	/**
	 * Passed to every tournament loaded from storage, so setHost must be called before the first
	 * load.
	 */
	private static AppSettings host;
	private static final TournamentMode defaultMode = TournamentMode.ROUND_ROBIN;
	private static final TournamentLevel defaultLevel = TournamentLevel.BLITZ;
	private static final String tag = TournamentRegistry.class.getSimpleName();
	private static final List<RegistryListener> listeners = new ArrayList<RegistryListener>();
	
	/**
	 * Filled lazily by getAll and replaced after each successful save.
	 */
	private static List<Tournament> tournaments;
	private static Tournament current;
	
	public static synchronized boolean addListener(RegistryListener listener) {
		if (!listeners.contains(listener)) {
			listeners.add(listener);
			return true;
		} else {
			return false;
		}
	}
	
	public static Tournament getCurrent() {
		return current;
	}
	
	public static MatchSettings createDefault(Context context) {
		List<app.engine.options.EngineConfig> engines = EngineRegistry.getEngines(context);
		List<EngineConfig> defaultTournamentEngines = new ArrayList<EngineConfig>();
		// Takes at most the first four installed engines.
		for (int i = 0; i < engines.size() && i < 4; ++i) {
			final app.engine.options.EngineConfig e = engines.get(i);
			defaultTournamentEngines.add(new EngineSettings(context, e.getDisplayName(), e));
		}
		
		return new MatchConfig(context,
				
			// default tournament name
			"New Tournament",
			
			// list of engines
			defaultTournamentEngines, 
			
			// default mode will be round robin
			TournamentRegistry.defaultMode, 
			// default level is blitz
			TournamentRegistry.defaultLevel, 
			10, 
			-900, 250, 
			false, 2, 5, 
			6,
			100000,
			5,
			false,
			null);
	}
	
	/**
	 * Get all the stored tournament
	 * @return
	 */
	public static List<Tournament> getAll(Context context) {
		if (tournaments == null) {
			tournaments = TournamentRegistry.loadAll(context);
		}
		
		return tournaments;
	}

	public static Tournament findById(Context context, String id) {
		List<Tournament> list = TournamentRegistry.getAll(context);
		for (Tournament t : list) {
			if (t.getId().equals(id)) {
				return t;
			}
		}
		
		return null;
	}

	public static Tournament findByName(Context context, String name) {
		for (Tournament t : TournamentRegistry.getAll(context)) {
			if (t.getName().equals(name)) {
				return t;
			}
		}
		return null;
	}
	
	/**
	 * Reads the file on every call and builds new tournament objects. A missing or unreadable file
	 * gives an empty list. A tournament that fails to parse is reported and skipped. An unparsable
	 * file is reported and gives an empty list.
	 */
	private static List<Tournament> loadAll(Context context) {
		List<Tournament> result = new ArrayList<Tournament>();
		
		try {
			File f = context.getFileStreamPath("tournaments.json");
			if (f.exists() && f.canRead()) {
				String.format("Path: %s", f.getPath());
				
				try (BufferedReader reader = new BufferedReader(new InputStreamReader(context.openFileInput("tournaments.json")))) {
					StringBuilder lines = new StringBuilder();
					for (String line = reader.readLine(); line != null; line = reader.readLine()) {
						lines.append(line);
						lines.append("\n");
					}
					String json = lines.toString();
					
					JSONArray tournamentList = new JSONArray(json);
					for (int i = 0; i < tournamentList.length(); ++i) {
						try {
							result.add(new ChessTournament(context, TournamentRegistry.host, tournamentList.getJSONObject(i)));
						} catch(Exception e) {
							// some problem with file
							AnalyticsTracker.reportError(tag, "Unable to load tournament", e);
						}
					}
					
					String.format("Loaded %d tournaments", result.size());
				}
			}
		} catch(Exception e) {
			// invalid json
			AnalyticsTracker.reportError(tag, "Unable to load tournaments", e);
		}
		return result;
	}
	
	private static synchronized void notifyEvent(RegistryEvent event, Object data) {
		notifyListeners(event, data, null);
	}
	
	private static synchronized void notifyListeners(RegistryEvent ev, Object data, Object user) {
		for (RegistryListener listener : listeners) {
			listener.onEvent(ev, data, user);
		}
	}
	
	/**
	 * Add a the tournament to current map and save to storage. The registered tournament
	 * is set as current.
	 * @param context
	 * @param t
	 */
	public static void register(Context context, Tournament t) {
		// read tournaments from storage and find the tournament
		List<Tournament> tournaments = loadAll(context);
		
		// validate duplicates
		for (Tournament d : tournaments) {
			// Names are the registry key, which unregister also uses. A duplicate throws
			// LocalizedException before anything is saved.
			if (t.getSettings().getName().equals(d.getSettings().getName())) {
				throw new LocalizedException(ErrorCode.TOURNAMENT_NAME_CONFLICT);
			}
		}
		
		// The list comes from loadAll, so after saving, the cache holds freshly loaded objects for
		// the other tournaments. Instances obtained earlier are no longer the ones saveAll writes.
		tournaments.add(t);
		save(context, tournaments);	
		
		notifyEvent(RegistryEvent.TOURNAMENT_REGISTERED, t);
		
		// set registered tournament as current tournament
		TournamentRegistry.setCurrent(t);
	}
	
	public static synchronized boolean removeListener(RegistryListener listener) {
		if (listeners.contains(listener)) {
			listeners.remove(listener);
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Save all tournaments included in the current instance to jsonstorage.
	 * @param context
	 */
	public static void saveAll(Context context) {
		save(context, getAll(context));
	}

	private static void save(Context context, List<Tournament> tournaments) {
		try {
			File f = context.getFileStreamPath("tournaments.json");
			String.format("Saving %d tournaments...", tournaments.size());
			String.format("Path: %s", f.getPath());
			
			// MODE_PRIVATE replaces the whole file. The cache is updated only after the write
			// succeeds, and any failure is rethrown as RuntimeException.
			final BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(context.openFileOutput("tournaments.json", Context.MODE_PRIVATE)));
			try {
				// write list of tournament to json
				JSONArray tournamentList = new JSONArray();
				int i = 0;
				for (Tournament t : tournaments) {
					tournamentList.put(i++, t.toJson());
				}
				
				writer.write(tournamentList.toString(2));
			} finally {
				writer.close();
			}
			
			TournamentRegistry.tournaments = tournaments;
		} catch(Exception e) {
			throw new RuntimeException("Unable to save tournaments.", e);
		}
	}

	public static void setHost(AppSettings appSettings) {
		TournamentRegistry.host = appSettings;
	}

	public static void setCurrent(Tournament newCurrent) {
		// CURRENT_TOURNAMENT_CHANGED fires only when the reference changes.
		if (current != newCurrent) {
			current = newCurrent;
			
			notifyEvent(RegistryEvent.CURRENT_TOURNAMENT_CHANGED, current);
		} 
	}

	/**
	 * Remove a tournament with the specified name from map and save to storage. If the removed tournament 
	 * was current, the tournament that takes its place becomes current.
	 * @param context
	 * @param t
	 */
	public static void unregister(Context context, Tournament t) {
		// read tournaments from storage and find the tournament
		List<Tournament> tournaments = loadAll(context);
		Tournament found = null;
		for (Tournament d : tournaments) {
			// Matched by settings name, not id; the last match wins.
			if (d.getSettings().getName().equals(t.getSettings().getName())) {
				found = d;
			}
		}
		
		if (found == null) {
			throw new RuntimeException("Unable to unregister tournament. Name not found.");
		}
		
		// If the removed tournament was current, the next one shifts into its index and becomes
		// current. Removing the last one leaves current null even if others remain. With three
		// tournaments, removing the third gives null, while removing the first makes the former
		// second current.
		int index = tournaments.indexOf(found);
		tournaments.remove(found);
		save(context, tournaments);	
		notifyEvent(RegistryEvent.TOURNAMENT_UNREGISTERED, t);
		
		if (TournamentRegistry.current != null && TournamentRegistry.current.getSettings().getName().equals(found.getSettings().getName())) {
			// set current tournament to latest if exists
			if (index < tournaments.size()) {
				TournamentRegistry.setCurrent(tournaments.get(index));
			} else {
				// leave empty
				TournamentRegistry.setCurrent(null);
			}
		}
	}
}
