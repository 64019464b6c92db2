/*
 * Cardinality of a link end; boundedAbove is true for LC_0_1 and LC_1 and false for the two _N
 * values.
 */
package ru.evnozo.cf2.plugin.model.objects.link;

public enum LinkCardinality {
	LC_0_1(true), LC_1(true), LC_0_N(false), LC_1_N(false);
	private boolean boundedAbove;

	public boolean isBoundedAbove() {
		return boundedAbove;
	}

	private LinkCardinality(boolean boundedAbove) {
		this.boundedAbove=boundedAbove;

	}
}
