// Stand-in for the ReactiveNetwork (beryukhov) SDK, which is not served: only the members the app calls.
package ru.beryukhov.reactivenetwork;

/** The device's network state; the app reads only whether a network is available. */
public final class Connectivity {
    private final boolean available;

    Connectivity(boolean available) {
        this.available = available;
    }

    public boolean getAvailable() {
        return available;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Connectivity && ((Connectivity) o).available == available;
    }

    @Override
    public int hashCode() {
        return available ? 1 : 0;
    }

    @Override
    public String toString() {
        return "Connectivity(available=" + available + ")";
    }
}
