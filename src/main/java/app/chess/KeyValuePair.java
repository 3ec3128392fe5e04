/*
 * Read-only view of a key paired with a value, each of its own generic type.
 */
package app.chess;

public interface KeyValuePair<Key, Value> {
	Key getKey();
	Value getValue();
}
