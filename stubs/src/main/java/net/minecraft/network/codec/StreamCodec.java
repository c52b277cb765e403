// Stand-in for Minecraft (net.minecraft), written for this project.
package net.minecraft.network.codec;

import java.util.function.BiFunction;
import java.util.function.Function;

/** Writes a value to a buffer and reads it back. */
public interface StreamCodec<B, V> {
    V decode(B buffer);

    void encode(B buffer, V value);

    /**
     * Minecraft takes Function3 from DataFixerUpper; here it is declared inside this interface.
     */
    interface Function3<A, C, D, R> {
        R apply(A first, C second, D third);
    }

    static <B, C, T1> StreamCodec<B, C> composite(StreamCodec<? super B, T1> codec1, Function<C, T1> getter1, Function<T1, C> factory) {
        return new StreamCodec<>() {
            @Override public C decode(B buffer) { return factory.apply(codec1.decode(buffer)); }
            @Override public void encode(B buffer, C value) { codec1.encode(buffer, getter1.apply(value)); }
        };
    }

    static <B, C, T1, T2> StreamCodec<B, C> composite(StreamCodec<? super B, T1> codec1, Function<C, T1> getter1,
                                                       StreamCodec<? super B, T2> codec2, Function<C, T2> getter2,
                                                       BiFunction<T1, T2, C> factory) {
        return new StreamCodec<>() {
            @Override public C decode(B buffer) { return factory.apply(codec1.decode(buffer), codec2.decode(buffer)); }
            @Override public void encode(B buffer, C value) { codec1.encode(buffer, getter1.apply(value)); codec2.encode(buffer, getter2.apply(value)); }
        };
    }

    static <B, C, T1, T2, T3> StreamCodec<B, C> composite(StreamCodec<? super B, T1> codec1, Function<C, T1> getter1,
                                                           StreamCodec<? super B, T2> codec2, Function<C, T2> getter2,
                                                           StreamCodec<? super B, T3> codec3, Function<C, T3> getter3,
                                                           Function3<T1, T2, T3, C> factory) {
        return new StreamCodec<>() {
            @Override public C decode(B buffer) { return factory.apply(codec1.decode(buffer), codec2.decode(buffer), codec3.decode(buffer)); }
            @Override public void encode(B buffer, C value) {
                codec1.encode(buffer, getter1.apply(value)); codec2.encode(buffer, getter2.apply(value)); codec3.encode(buffer, getter3.apply(value));
            }
        };
    }
}
