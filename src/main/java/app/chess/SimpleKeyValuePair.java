/*
 * Fixed pair that returns the key and value given to its constructor; either may be null.
 */
package app.chess;

public class SimpleKeyValuePair<Key, Value> implements KeyValuePair<Key, Value> {
		
	private final Key key;
	private final Value value;
	
	public SimpleKeyValuePair(Key key, Value value) {
		this.key = key;
		this.value = value;
	}
	
	@Override
	public Key getKey() {
		return key;
	}
	
	@Override
	public Value getValue() {
		return value;
	}
}
