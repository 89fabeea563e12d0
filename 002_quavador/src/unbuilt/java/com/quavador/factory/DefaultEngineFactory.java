/*
 * A provider whose createEngine builds a new DefaultEngine on each call.
 */
package com.quavador.factory;

public final class DefaultEngineFactory extends BaseProvider {
	public DefaultEngineFactory() {
	}

	@Override
	public final RefTextCallback createEngine() {
		return new DefaultEngine();
	}
}
