// Replacement for no.ecc.vectortile.VectorTileDecoder (java-vector-tile, not served): the features of
// a tile's layers as JTS geometries with their attributes, decoded by com.wdtinc:mapbox-vector-tile.
package no.ecc.vectortile;

import com.wdtinc.mapbox_vector_tile.adapt.jts.MvtReader;
import com.wdtinc.mapbox_vector_tile.adapt.jts.TagKeyValueMapConverter;
import com.wdtinc.mapbox_vector_tile.adapt.jts.model.JtsLayer;

import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.geom.GeometryFactory;
import org.locationtech.jts.geom.util.AffineTransformation;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import vector_tile.VectorTile.Tile;

public class VectorTileDecoder {

    /** The features of the layers the filter includes, in the tile's order. */
    public static class FeatureIterable implements Iterable<Feature> {
        private final List<Feature> features = new ArrayList<>();

        /** With autoScale, coordinates are scaled from the layer's extent to 0-256. */
        public FeatureIterable(Tile tile, Filter filter, boolean autoScale) {
            // The whole tile is decoded here in the constructor, and a read failure is rethrown
            // unchecked, whereas java-vector-tile decodes features as its iterator advances.
            try {
                for (JtsLayer layer : MvtReader.loadMvt(new ByteArrayInputStream(tile.tile.toByteArray()),
                        new GeometryFactory(), new TagKeyValueMapConverter()).getLayers()) {
                    if (!filter.include(layer.getName()))
                        continue;
                    double scale = autoScale ? 256.0 / layer.getExtent() : 1;
                    for (Geometry g : layer.getGeometries())
                        features.add(new Feature(autoScale ? AffineTransformation.scaleInstance(scale, scale).transform(g) : g,
                                g.getUserData()));
                }
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }

        @Override
        public Iterator<Feature> iterator() {
            return features.iterator();
        }
    }

    public static class Feature {
        private final Geometry geometry;
        private final Map<String, Object> attributes;

        @SuppressWarnings("unchecked")
        Feature(Geometry geometry, Object attributes) {
            this.geometry = geometry;
            this.attributes = attributes instanceof Map ? (Map<String, Object>) attributes : Collections.emptyMap();
        }

        public Geometry getGeometry() {
            return geometry;
        }

        public Map<String, Object> getAttributes() {
            return attributes;
        }
    }
}
