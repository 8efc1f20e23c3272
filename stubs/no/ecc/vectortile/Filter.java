// Replacement for no.ecc.vectortile.Filter (java-vector-tile, not served): which layers to decode.
package no.ecc.vectortile;

public abstract class Filter {

    public abstract boolean include(String layerName);

    /** Only the layer of that name. */
    public static class Single extends Filter {
        private final String layerName;

        public Single(String layerName) {
            this.layerName = layerName;
        }

        @Override
        public boolean include(String layerName) {
            return this.layerName.equals(layerName);
        }
    }
}
