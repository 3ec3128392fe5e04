package app.eco;

import android.content.Context;

import com.calvelix.chess.eco.ECOPosition;

import app.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.List;

import org.json.JSONObject;

import chess.Move;

/**
 * Singleton for loading and managing the ECO library opening tree.
 */
public class EcoLibrary {

  /**
   * Stays null until a parse succeeds. A failed parse leaves the previous tree in place.
   */
  private static OpeningTree library;

  /**
   * Resolves known ECO position by traversing the opening tree.
   * @param movesToResolve Moves for which to identify a known opening position.
   * @return Known opening position for the given moves if one is defined; null otherwise.
   */
  public static synchronized ECOPosition resolve(final List<Move> movesToResolve) {
    // Remains null when no library has been loaded yet.
    ECOPosition result = null;
    long started = System.currentTimeMillis();
    try {
      if (library != null) {
        result = library.findPosition(movesToResolve);
      }
    }
    finally {
      long elapsed = System.currentTimeMillis() - started;
      String.format("Resolved ECO position in %d ms", elapsed);
    }
    return result;
  }

  /**
   * Parses a JSON ECO library into a new search library, thread safely replacing any existing
   * search library on completion.
   * @param context Reference to the current Android application context.
   * @param inputStream Streaming input holding the JSON data.
   */
  private static synchronized void parseLibrary(
      final Context context, final InputStream inputStream) {

    long started = System.currentTimeMillis();
    try (final BufferedReader reader = new BufferedReader(
        new InputStreamReader(inputStream))) {

      final StringBuilder builder = new StringBuilder();
      String line;
      // readLine strips line terminators, so a newline is appended to keep line breaks in the text
      // given to the JSON parser.
      while ((line = reader.readLine()) != null) {
        builder.append(line).append("\n");
      }
      // The whole tree is built before assignment, and both methods are synchronized on the class,
      // so resolve never sees a partly parsed library.
      final OpeningTree updatedSearchLibrary = new OpeningTree(new JSONObject(builder.toString()));
      library = updatedSearchLibrary;
      long elapsed = System.currentTimeMillis() - started;
      String.format("Parsed ECO library with %d variations in %d ms",
          library.getVariationCount(), elapsed);
    }
    catch (Exception ex) {
      // Read and JSON failures are swallowed here, so load reports no error and resolve keeps the
      // earlier tree or returns null.
      final String message = ex.getMessage();
      (new StringBuilder()).append("Unable to load ECO library: ").append(message);
    }
  }

  /**
   * Loads and parses the JSON ECO library and replaces the existing ECO library.
   * @param context Application context.
   */
  public static synchronized void load(final Context context) {
    try {
      final InputStream inputStream = context.getResources().openRawResource(R.raw.assignments);
      try {
        parseLibrary(context, inputStream);
      }
      finally {
        inputStream.close();
      }
    }
    catch (final IOException ex) {
      // Ignore.
    }
  }
}
