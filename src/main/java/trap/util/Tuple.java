package trap.util;

/**
 * A pair of values of one type.
 */
public class Tuple<T> {
    public T one;
    public T two;

    public Tuple() {
    }

    public Tuple(T one, T two) {
        this.one = one;
        this.two = two;
    }
}
