package io.pelralix.grok;

/**
 * This functional interface accepts float values.
 *
 */
@FunctionalInterface
public interface FloatConsumer {
	
	/**
	 * Method will be invoked with the float value.
	 * @param f float.
	 */
	public void accept(float f);
}
