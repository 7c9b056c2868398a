/*
 * Parser contract: parseList turns a raw map into a list; the EnumMap and byte-array decoders
 * return null unless overridden.
 */
package app.home;

import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;

@SuppressWarnings({ "unchecked", "rawtypes" })
public interface DataParser {
    void setEnabled(boolean enabled);

    List parseList(LinkedHashMap raw);

    default List decodeMap(EnumMap map) {
        return null;
    }

    default List decodeBytes(byte[] protobuf) {
        return null;
    }

    void reset();
}
