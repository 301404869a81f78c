/*
 * Fluent builder that turns an instance's base URL into a URI.
 */
package io.toro.coder.integrate.api.http;

import io.toro.coder.integrate.api.IntegrateInstance;

import java.net.URI;

/**
 * Builds the URI of an Integrate instance.
 */
public class CoderURIBuilder {
	private IntegrateInstance instance;

	public static CoderURIBuilder make() {
		return new CoderURIBuilder();
	}

	public CoderURIBuilder instance(IntegrateInstance instance) {
		this.instance = instance;
		return this;
	}

	public URI build() {
		// instance must be set first, or this throws NullPointerException. A malformed URL makes
		// URI.create throw IllegalArgumentException.
		return URI.create(instance.getUrl());
	}
}
