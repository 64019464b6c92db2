/*
 * Serializable two-slot holder whose equality and hash depend on both slots, with null slots
 * counting as equal to each other.
 */
package ru.evnozo.cf2.plugin.model.objects.transfer.ent;

import java.io.Serializable;

public class Pair<V, B> implements Serializable {

	private static final long serialVersionUID = 6084608185882856819L;

	public V car;
	public B cdr;

	public Pair(V car, B cdr) {
		super();
		this.car = car;
		this.cdr = cdr;
	}

	@Override
	protected Object clone() throws CloneNotSupportedException {
		// Shallow copy: the new Pair refers to the same car and cdr objects.
		return new Pair<V, B>(car, cdr);
	}

	@Override
	public int hashCode() {
		// Sums the slot hashes, so swapped pairs such as (a, b) and (b, a) hash alike; a null slot
		// adds 0.
		int hash = 0;
		hash += (car != null ? car.hashCode() : 0);
		hash += (cdr != null ? cdr.hashCode() : 0);
		return hash;
	}

	@Override
	public boolean equals(Object obj) {
		// Type arguments are erased, so any Pair compares by contents; a null obj fails instanceof
		// and yields false.
		if (obj instanceof Pair<?, ?>) {
			Pair<?, ?> other = (Pair<?, ?>) obj;
			return (this.car == null ? other.car == null : this.car
					.equals(other.car))
					&& (this.cdr == null ? other.cdr == null : this.cdr
							.equals(other.cdr));
		} else {
			return false;
		}
	}

	@Override
	public String toString() {
		return "Pair: (" + car + ", " + cdr + ")";
	}

}
