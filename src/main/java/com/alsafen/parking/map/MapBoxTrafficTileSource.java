/*
 * Turns Mapbox traffic vector tiles into 256-pixel bitmaps of congestion-colored lines. Tile bytes
 * come from a file or stream and are parsed as a protobuf tile, and only the "traffic" layer is
 * read. Each feature's congestion attribute picks a color from CongColors, and its line geometry
 * is split into segments grouped by that color. The groups are then drawn one color at a time, and
 * any failure along the way yields null instead of a drawable.
 */
package com.alsafen.parking.map;

import static com.alsafen.parking.map.CongColors.CONG_COLORS;
import static com.alsafen.parking.map.CongColors.CONG_NAMES;
import static com.alsafen.parking.utils.Utils.NpeSafe;
import static com.alsafen.parking.utils.Utils.silentNpeSafe;
import static com.robinlabs.utils.BaseUtils.isEmpty;
import static com.robinlabs.utils.BaseUtils.isNotEmpty;
import static com.robinlabs.utils.BaseUtils.silentXSafe;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;

import com.google.common.io.ByteStreams;
import com.alsafen.parking.App;
import com.alsafen.parking.Log;
import com.robinlabs.utils.BaseUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import no.ecc.vectortile.Filter;
import no.ecc.vectortile.VectorTileDecoder;
import no.ecc.vectortile.VectorTileDecoder.Feature;
import no.ecc.vectortile.VectorTileDecoder.FeatureIterable;

import org.apache.commons.lang3.ArrayUtils;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.geom.LineString;
import org.locationtech.jts.geom.MultiLineString;
import org.locationtech.jts.geom.Point;
import org.osmdroid.tileprovider.ReusableBitmapDrawable;
import org.osmdroid.tileprovider.modules.MapTileApproximater;
import org.osmdroid.tileprovider.tilesource.BitmapTileSourceBase.LowMemoryException;
import org.osmdroid.util.MapTileIndex;

import vector_tile.VectorTile.Tile;

public class MapBoxTrafficTileSource extends MapBoxTileSource {

	final static String TAG = MapBoxTrafficTileSource.class.getSimpleName();

	/**
	 * Handle on ByteArrayInputStream's private buffer, made accessible in the static block so
	 * getDrawable can take an in-memory stream's array without copying it.
	 */
	static Field baisBuf = silentXSafe(()-> ByteArrayInputStream.class.getDeclaredField("buf"), null);

	private VectorTileDecoder dec = new VectorTileDecoder();

	static {
		baisBuf.setAccessible(true);
	}

	public MapBoxTrafficTileSource() {
		super("mapbox.mapbox-traffic-v1");
	}

	final boolean useTileDrawable = false;

	/**
	 * Returns 0 when the name is not in CONG_NAMES; callers treat 0 as "do not draw".
	 */
	private static Integer colorOf(final String cong_name) {
		int i = BaseUtils.indexOf(CONG_NAMES, cong_name);
		return (i >= 0) ? CONG_COLORS[i] : 0;
	}

	@Override
	public Drawable getDrawable(final String pFilePath) throws LowMemoryException {
		// Any failure opening or decoding the file is logged and reported as a null drawable
		// rather than thrown.
		try (FileInputStream fis = new FileInputStream(pFilePath);) {
			return getDrawable(fis);
		}
		catch (Throwable t) {
			Log.d(TAG, t.getMessage(), t);
			return null;
		}
	}

	@Override
	public Drawable getDrawable(final InputStream pImageInputStream) throws LowMemoryException {
		if (pImageInputStream != null) {
			byte[] bytes = null; 

			try {
				// In-memory streams hand over their array through the reflected field; any other
				// stream is drained fully into a new byte array.
				if (pImageInputStream instanceof ByteArrayInputStream) { // reflection:
					bytes = (byte[]) baisBuf.get(pImageInputStream);
				} else { // read it all to the ByteArrayOutputStream
					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					ByteStreams.copy(pImageInputStream, baos);
					bytes = baos.toByteArray();
				}
			}
			catch (Throwable t) {
				// A read failure leaves bytes null, so the method falls through to return null.
				bytes = null;
			}

			if (!isEmpty(bytes)) {
				Filter f = new Filter.Single("traffic");
				Tile tile;
				try {
					tile = Tile.PARSER.parseFrom(bytes);
					FeatureIterable fi = new FeatureIterable(tile, f, true);
					if (isNotEmpty(fi)) {
						Map<Integer, List<Float>> linesByColor = new HashMap<Integer, List<Float>>();
						for (Feature feature : fi) {
							Geometry geometry = feature.getGeometry();
							// A missing attribute becomes null instead of throwing, and an unknown
							// or missing level ends up as color 0 through colorOf or the NpeSafe
							// fallback, so the feature is skipped.
							String congestionVal = silentNpeSafe(()-> feature.getAttributes().get("congestion").toString(), null);
							Integer congColor = NpeSafe(()-> colorOf(congestionVal), 0); 

							if (congColor != 0) {
								// collects the segments of each line as x1,y1,x2,y2 quadruples per color
								class GeoProcessor {
									/**
									 * Each pair of consecutive points becomes one segment: points
									 * A, B and C add A-B and B-C, eight floats, to the list for
									 * this feature's color.
									 */
									public void process(LineString g) {
										Point p1 = null;
										for (int i=0, n=g.getNumPoints(); i<n; i++) {
											Point p2 = g.getPointN(i);
											if (p1 != null) {
												List<Float> linesRef = linesByColor.get(congColor);
												if (linesRef == null) {
													linesByColor.put(congColor, linesRef = new ArrayList<Float>());
												}
												Collections.addAll(linesRef, (float)p1.getX(), (float)p1.getY(), 
														(float)p2.getX(), (float)p2.getY());
											}
											p1 = p2;
										}
									}

									/**
									 * Each part is handled as its own line, so no segment joins
									 * the end of one part to the start of the next.
									 */
									public void process(MultiLineString g) {
										for (int i=0, n=g.getNumGeometries(); i<n; i++) {
											process((LineString)g.getGeometryN(i));
										}
									}

								}

								GeoProcessor gp = new GeoProcessor();

								if (geometry instanceof LineString) {
									gp.process((LineString)geometry);
								} else
									if (geometry instanceof MultiLineString) {
										gp.process((MultiLineString)geometry);
									}
									else {
										System.out.println("xxxxxxxxxxxxxxxxxxx");
									}
							}

						}

						if (!isEmpty(linesByColor)) {
							// Flattens the map into parallel arrays, so colors[q] is the paint
							// color for the segment quadruples in lineDots[q].
							float[][] lineDots = new float[linesByColor.size()][];
							int[] colors = new int[linesByColor.size()];
							int q = 0;

							for (Map.Entry<Integer, List<Float>> e: linesByColor.entrySet()) {
								colors[q] = e.getKey();
								List<Float> lines = e.getValue();
								lineDots[q++] = ArrayUtils.toPrimitive(lines.toArray(new Float[lines.size()]));
							}

							// Tile coordinates are drawn unchanged as pixels, and the clip keeps
							// anything outside the 256 by 256 bitmap from being painted.
							Bitmap bitmap = MapTileApproximater.getTileBitmap(256);
							Canvas canvas = new Canvas(bitmap);

							canvas.clipRect(0, 0, 256, 256);

							Paint paint = new Paint();
							paint.setStrokeWidth(3);

							// Canvas.drawLines reads each run of four floats as one segment, drawn
							// in the current color with a 3-pixel stroke.
							for (int i=0; i<colors.length; i++) {
								paint.setColor(colors[i]);
								canvas.drawLines(lineDots[i], paint);
							}

							return new ReusableBitmapDrawable(bitmap);
						}
					}

				}
				catch (Throwable e) {
					Log.e(TAG, e.getMessage(), e);
				}
			}
		}
		return null;
	}

	@Override
	public String getTileURLString(final long pMapTileIndex) {
		// Same v4 path as the base class but with the .mvt suffix, so the response is a vector
		// tile for getDrawable to decode.
		return getBaseUrl() + getMapBoxMapId() + "/" + MapTileIndex.getZoom(pMapTileIndex) + "/" + MapTileIndex.getX(pMapTileIndex) + "/" + MapTileIndex.getY(pMapTileIndex) + ".mvt" +
				"?access_token=" + App.self.getMapboxToken();
	}

}
