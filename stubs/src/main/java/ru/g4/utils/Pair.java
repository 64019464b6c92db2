// Замена библиотеки ru.g4 (stand-in): пара значений.
package ru.g4.utils;

public class Pair<A, B> {

    private final A car;
    private final B cdr;

    public Pair(A car, B cdr) {
        this.car = car;
        this.cdr = cdr;
    }

    public A getCAR() {
        return car;
    }

    public B getCDR() {
        return cdr;
    }
}
