// Stand-in for Paper's org.bukkit.persistence.PersistentDataType (stubs/).
package org.bukkit.persistence;

/** A kind of value kept in a PersistentDataContainer; the stand-in knows only primitive kinds. */
public interface PersistentDataType<P, C> {
    PersistentDataType<String, String> STRING = new Primitive<>(String.class);
    PersistentDataType<Integer, Integer> INTEGER = new Primitive<>(Integer.class);
    PersistentDataType<Long, Long> LONG = new Primitive<>(Long.class);
    PersistentDataType<Double, Double> DOUBLE = new Primitive<>(Double.class);

    Class<P> getPrimitiveType();

    Class<C> getComplexType();

    record Primitive<T>(Class<T> type) implements PersistentDataType<T, T> {
        @Override public Class<T> getPrimitiveType() { return type; }
        @Override public Class<T> getComplexType() { return type; }
    }
}
