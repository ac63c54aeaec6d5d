/*
 * Immutable pair that carries one metadata key and its new value, with a toString such as
 * ChangeEvent[BATCH_MODE=true].
 */
package norbeza.core.internal.function.change;

/**
 * A metadata change: key and new value.
 */
public class ChangeEvent {

	private String key;
	private Object value;

	public ChangeEvent(String key, Object value) {
		this.key = key;
		this.value = value;
	}

	public String getKey() {
		return key;
	}

	public Object getValue() {
		return value;
	}

	@Override
	public String toString() {
		return "ChangeEvent[" + key + "=" + value + "]";
	}
}
