/**
 * Parallel key and value vectors form a small map with linear lookup through indexOf. put
 * overwrites the value at an existing key's index, and get returns null for absent keys.
 */
public final class StringMap {

	public ObjectVector keys;
	private ObjectVector values;

	public StringMap() {
		this.keys = new ObjectVector();
		this.values = new ObjectVector();
	}

	public final void put(final String key, final Object value) {
		int index;
		if ((index = this.keys.indexOf(key, 0)) < 0) {
			this.keys.add(key);
			this.values.add(value);
			return;
		}
		this.keys.items[index] = key;
		this.values.items[index] = value;
	}

	public final Object get(final String key) {
		int index;
		if ((index = this.keys.indexOf(key, 0)) < 0) {
			return null;
		}
		return this.values.get(index);
	}
}
