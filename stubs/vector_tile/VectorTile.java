// Replacement for vector_tile.VectorTile of no.ecc's java-vector-tile (not served): the Mapbox
// Vector Tile message with its PARSER, parsed by com.wdtinc:mapbox-vector-tile's protobuf classes.
package vector_tile;

import com.google.protobuf.InvalidProtocolBufferException;

public final class VectorTile {

    private VectorTile() {
    }

    public static final class Tile {

        public static final Parser PARSER = new Parser();

        /** The parsed tile, as the served decoder reads it. */
        public final com.wdtinc.mapbox_vector_tile.VectorTile.Tile tile;

        Tile(com.wdtinc.mapbox_vector_tile.VectorTile.Tile tile) {
            this.tile = tile;
        }
    }

    public static final class Parser {
        public Tile parseFrom(byte[] data) throws InvalidProtocolBufferException {
            return new Tile(com.wdtinc.mapbox_vector_tile.VectorTile.Tile.parseFrom(data));
        }
    }
}
