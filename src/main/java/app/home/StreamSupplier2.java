/*
 * Each get call returns a new ByteArrayInputStream over the same array, whatever the kind, so
 * every reader starts at the beginning with its own position.
 */
package app.home;

import java.io.ByteArrayInputStream;
import java.util.function.Supplier;

public final class StreamSupplier2 implements Supplier {
    public final int kind;
    public final byte[] data;

    public StreamSupplier2(byte[] data, int kind) {
        this.kind = kind;
        this.data = data;
    }

    @Override
    public final Object get() {
        switch (this.kind) {
            case 0:
                return new ByteArrayInputStream(this.data);
            default:
                return new ByteArrayInputStream(this.data);
        }
    }
}
