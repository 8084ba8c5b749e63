/*
 * Loads a course KML on a background thread, from the app's files directory when the named file
 * exists and otherwise from the bundled sample_map.kml asset, then writes the parsed model to a
 * private marathon.kml. On the UI thread it passes styles and placemarks to an optional
 * CourseMapParserListener and computes bounds from all marker and polyline points. It then draws
 * markers and, if enabled, polylines on the GoogleMap and moves the camera to those bounds.
 * Context, map and listener are held weakly, so each stage re-reads them and stops, or skips
 * callbacks, once they are gone. Markers are grouped by icon style into HotSpotFilter objects that
 * go back to the listener.
 */
package com.pelvivio.endurance.spectatorapp.model.tasks;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Location;
import android.os.AsyncTask;
import android.support.v4.content.ContextCompat;
import android.support.v4.util.Pair;
import android.text.TextUtils;
import android.util.Log;

import com.pelvivio.endurance.spectatorapp.model.HotSpotFilter;
import com.pelvivio.endurance.spectatorapp.model.map.CourseMapParserListener;
import com.pelvivio.endurance.spectatorapp.utils.ColorUtils;
import com.pelvivio.endurance.spectatorapp.utils.DensityUtils;
import com.ekito.simpleKML.Serializer;
import com.ekito.simpleKML.map.IconStyler;
import com.ekito.simpleKML.map.LineStyler;
import com.ekito.simpleKML.map.StyleMarker;
import com.ekito.simpleKML.map.StylePolyline;
import com.ekito.simpleKML.model.HotSpot;
import com.ekito.simpleKML.model.Icon;
import com.ekito.simpleKML.model.IconStyle;
import com.ekito.simpleKML.model.Kml;
import com.ekito.simpleKML.model.LineStyle;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 
 * The task used for KML parsing
 * 
 */
public class KmlParseTask extends AsyncTask<String, String, Kml> {
	private static final String TAG = KmlParseTask.class.getSimpleName();
	public static final String DEFAULT_KML = "sample_map.kml";
	protected WeakReference<Context> mContext;
	private WeakReference<GoogleMap> mMap;
	protected WeakReference<CourseMapParserListener> mListener;
	private Serializer kmlSerializer;

	/**
	 * When false, only placemarks whose style id contains "start" or "finish" are drawn.
	 */
	private boolean mIsShowMarker;
	private boolean mIsShowLine;
	private boolean mIsShowMyLocation;

	private final MarkerIconLoadTask.MarkerIconLoadListener mMarkerIconLoadListener;
	private static final String START = "start";
	private static final String FINISH = "finish";

	/**
	 * Shows markers, lines and the user's location, with no parser listener and no icon listener.
	 */
	public KmlParseTask(Context context, GoogleMap map) {
		this(context, map, true, true, null);
	}

	public KmlParseTask(Context context, GoogleMap map, CourseMapParserListener listener, MarkerIconLoadTask.MarkerIconLoadListener markerIconLoadListener) {
		this(context, map, true, true, listener, markerIconLoadListener);
	}

	public KmlParseTask(Context context, GoogleMap map, boolean isShowMarker, boolean isShowLine, MarkerIconLoadTask.MarkerIconLoadListener markerIconLoadListener) {
		this(context, map, isShowMarker, isShowLine, null, markerIconLoadListener);
	}

	public KmlParseTask(Context context, GoogleMap map, boolean isShowMarker, boolean isShowLine, CourseMapParserListener listener, MarkerIconLoadTask.MarkerIconLoadListener markerIconLoadListener) {
		this(context, map, isShowMarker, isShowLine, true, listener, markerIconLoadListener);
	}

	/**
	 * Every other constructor ends here; a null listener is still wrapped, so mListener.get() then
	 * returns null.
	 */
	public KmlParseTask(Context context, GoogleMap map, boolean isShowMarker, boolean isShowLine, boolean isShowMyLocation, CourseMapParserListener listener, MarkerIconLoadTask.MarkerIconLoadListener markerIconLoadListener) {
		this.mContext = new WeakReference<Context>(context);
		this.mMap = new WeakReference<GoogleMap>(map);
		this.kmlSerializer = new Serializer();
		this.mIsShowMarker = isShowMarker;
		this.mIsShowLine = isShowLine;
		this.mIsShowMyLocation = isShowMyLocation;
		this.mMarkerIconLoadListener = markerIconLoadListener;
		this.mListener = new WeakReference<CourseMapParserListener>(listener);
	}

	@Override
	protected Kml doInBackground(String... params) {
		Log.d(TAG, "read started");
		final Context context = mContext.get();
		if (context == null) {
			return null;
		}

		Kml kml = null;
		try {
			kml = loadKml(context, params[0]);
			saveKml(context, kml);
		} catch (final Exception e) {
			Log.d(TAG, e.getLocalizedMessage(), e);
		}
		return kml;
	}

	/**
	 * Writes to marathon.kml inside the private directory from getDir("assets"); a null model
	 * writes nothing.
	 */
	private void saveKml(Context context, Kml kml) throws Exception {
		if (kml != null) {
			Log.d(TAG, "write started");
			File root = context.getDir("assets", Context.MODE_PRIVATE);
			final File out = new File(root, "marathon.kml");
			kmlSerializer.write(kml, out);
			Log.d(TAG, "write done");
		}
	}

	/**
	 * The stream is closed in finally even when parsing throws, and the exception then goes up to
	 * doInBackground.
	 */
	private Kml loadKml(Context context, final String netKmlPath) throws Exception {
		Kml kml;
		InputStream inputStream = null;
		try {
			inputStream = getInputStream(context, netKmlPath);
			Log.d(TAG, "parsing started");
			kml = kmlSerializer.read(inputStream);
			Log.d(TAG, "parsing done");
		} finally {
			if (inputStream != null) {
				inputStream.close();
			}
		}

		Log.d(TAG, "read done");
		return kml;
	}

	/**
	 * Uses the bundled asset whenever the named file is missing, including when the context has
	 * already been released.
	 */
	private InputStream getInputStream(Context context, final String netKmlPath) throws IOException {
		InputStream inputStream;
		if (isExist(netKmlPath)) {
			inputStream = context.openFileInput(netKmlPath);
		} else {
			inputStream = context.getAssets().open(DEFAULT_KML);
		}
		return inputStream;
	}

	private boolean isExist(String netKmlPath) {
		Context context = mContext.get();
		if (context == null) {
			return false;
		}
		// Builds the same path that openFileInput reads from, inside getFilesDir().
		File file = new File(context.getFilesDir() + "/" + netKmlPath);
		return file.exists();
	}

	@Override
	protected void onPostExecute(final Kml result) {
		// LatLngBounds.Builder.build throws IllegalStateException when no point was included, and
		// moveCamera with newLatLngBounds throws it before the map has been laid out; either way
		// rendering stops part-way and the error is only logged.
		try {
			renderKml(result);
		} catch (final IllegalStateException e) {
			Log.d(TAG, "Render KML failed.", e);
		}
	}

	private void renderKml(final Kml kml) {
		if (kml == null) {
			return;
		}

		Context context = mContext.get();
		if (context == null) {
			return;
		}

		GoogleMap map = mMap.get();
		if (map == null) {
			return;
		}

		// Filters and hotspots are set up on the listener before any marker is drawn, so
		// getMarkerFilter in renderMarkers can return the lists the listener prepared.
		CourseMapParserListener listener = mListener.get();
		if (listener != null) {
			List<IconStyler> iconStylers = kml.getIconStyleList();
			listener.initFilters(iconStylers);

			List<StyleMarker> markers = kml.getMarkers();
			listener.initHotspots(markers);
		}

		List<StyleMarker> markers = kml.getMarkers();
		List<StylePolyline> polylines = kml.getPolylines();
		// Bounds cover every marker position and polyline point, even those that are not drawn.
		LatLngBounds bounds = calculateBounds(markers, polylines);
		if (listener != null) {
			listener.onBoundsParsedComplete(bounds);
		}

		List<IconStyler> iconStylers = kml.getIconStyleList();
		Log.d(TAG, "renderMarkers");
		// The listener is read again, so one released since the first read just receives no
		// callbacks.
		renderMarkers(context, map, markers, iconStylers, mListener.get());

		if (mIsShowLine) {
			Log.d(TAG, "renderPolylines");
			List<LineStyler> lineStylers = kml.getLineStyleList();
			renderPolylines(context, map, polylines, lineStylers, mListener.get());
		}

		// The 50 px padding keeps edge points off the map's border.
		map.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, 50));
		//To avoid java.lang.SecurityException: "gps" location provider requires ACCESS_FINE_LOCATION permission.
		if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
		|| ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
			// Runs only with a location permission; mIsShowMyLocation true turns the my-location
			// layer on, and false turns it off.
			map.setMyLocationEnabled(mIsShowMyLocation);
		}
	}

	/**
	 * Only positions are collected; an empty result makes build() throw, which onPostExecute
	 * handles.
	 */
	private LatLngBounds calculateBounds(List<StyleMarker> markers, List<StylePolyline> polylines) {
		LatLngBounds.Builder boundsBuilder = new LatLngBounds.Builder();
		if (markers != null && !markers.isEmpty()) {
			for (StyleMarker m : markers) {
				MarkerOptions markerOptions = m.getMarkerOptions();
				boundsBuilder.include(markerOptions.getPosition());
			}
		}
		if (polylines != null && !polylines.isEmpty()) {
			for (StylePolyline poly : polylines) {
				PolylineOptions polyOptions = poly.getPolylineOptions();
				for (LatLng point : polyOptions.getPoints()) {
					boundsBuilder.include(point);
				}
			}
		}
		return boundsBuilder.build();
	}

	/**
	 * Each polyline takes the colour and width of the first LineStyler whose "#" plus id equals
	 * its styleUrl; a polyline with no match is drawn with default styling, and the width goes
	 * from dip to pixels.
	 */
	private void renderPolylines(Context context, GoogleMap map, List<StylePolyline> polylines, List<LineStyler> lineStylers, CourseMapParserListener listener) {
		List<Location> routeLocations = new ArrayList<>();
		for (StylePolyline poly : polylines) {
			PolylineOptions polyOptions = poly.getPolylineOptions();
			String styleId = poly.getStyleUrl();

			for (LineStyler ls : lineStylers) {
				String styleIdTarget = "#" + ls.getId();
				if (!TextUtils.isEmpty(styleId) && styleId.equals(styleIdTarget)) {
					LineStyle ks = ls.getLineStyle();
					String kmlColor = ks.getColor();
					String androidColor = ColorUtils.convertKmlToAndroid(kmlColor);
					// An empty conversion result keeps the line's current colour.
					if (!TextUtils.isEmpty(androidColor)) {
						polyOptions.color(Color.parseColor(androidColor));
					}
					Float px = DensityUtils.dip2px(context, ks.getWidth());
					polyOptions.width(px);
					break;
				}
			}
			map.addPolyline(polyOptions);
			// Every point of every polyline, in order, becomes a Location, so the listener gets
			// the whole route as one list.
			for (LatLng point : polyOptions.getPoints()) {
				Location location = new Location("someLoc");
				location.setAccuracy(0.5f);
				location.setLatitude(point.latitude);
				location.setLongitude(point.longitude);
				routeLocations.add(location);
			}
		}
		if (listener != null) {
			listener.initParticipants(routeLocations);
		}
	}

	/**
	 * Each shown marker is bound to its details and matched to the first IconStyler whose "#" plus
	 * id equals its styleUrl. Markers whose style has an icon href are grouped per style into one
	 * HotSpotFilter keyed by the id without "#". A marker joins the listener's filter list only
	 * when a style matches.
	 */
	private void renderMarkers(Context context, GoogleMap map, List<StyleMarker> styleMarkers, List<IconStyler> iconStylers, CourseMapParserListener listener) {
		Map<String, HotSpotFilter> hotSpotFilterMap = new HashMap<>();
		for (StyleMarker m : styleMarkers) {
			// A placemark without a style reference counts as one with an empty style id.
			String styleId = m.getStyleUrl() == null ? "" : m.getStyleUrl();
			// The check ignores case, so a style "#StartLine" or "#FINISH" is drawn even when
			// mIsShowMarker is false.
			if (mIsShowMarker || styleId.toLowerCase().contains(START) || styleId.toLowerCase().contains(FINISH)) {
				Marker marker = map.addMarker(m.getMarkerOptions());
				List<Marker> markerList = new ArrayList<>();
				if (listener != null) {
					listener.bindDetails(marker, m.getMarkerDetails());
					String filterId = styleId.replaceFirst("#", "");
					// The filter id is the style id without its leading "#", the same key the
					// hotspot map uses.
					markerList = listener.getMarkerFilter(filterId);
				}
				for (IconStyler is : iconStylers) {
					String styleIdTarget = is.getId();
					if (!TextUtils.isEmpty(styleId) && styleId.equals("#" + styleIdTarget)) {
						IconStyle ikonStyle = is.getIconStyle();
						Icon ikon = ikonStyle.getIcon();
						if (ikon != null) {
							String href = ikon.getHref();
							if (!TextUtils.isEmpty(href)) {
								HotSpotFilter hotSpotFilter = hotSpotFilterMap.get(styleIdTarget);
								// The first marker of a style fixes the anchor for the whole
								// group, and later markers only join its list.
								if (hotSpotFilter == null) {
									// Bottom-centre anchor (0.5, 1) is used when the style has no
									// hotSpot. A hotSpot with a missing x or y uses 0 for that
									// axis. A fraction y counts from the icon's bottom in KML and
									// from its top in the anchor.
									Pair<Float, Float> anchor = new Pair<>(0.5f, 1f);
									HotSpot hotSpot = ikonStyle.getHotSpot();
									if (hotSpot != null) {
										float anchorX = hotSpot.getX() == null ? 0 : hotSpot.getX().floatValue();
										float anchorY = hotSpot.getY() == null ? 0 : hotSpot.getY().floatValue();
										if (hotSpot.getYunits() == null || "fraction".equals(hotSpot.getYunits())) {
											// For example, a hotspot with x = 0.5 and y = 0 in
											// fractions becomes anchor (0.5, 1), the bottom
											// centre; a y given in other units is left unchanged.
											anchorY = 1 - anchorY;
										}
										anchor = new Pair<>(anchorX, anchorY);
									}
									hotSpotFilter = new HotSpotFilter(styleIdTarget, href, anchor);
									hotSpotFilterMap.put(styleIdTarget, hotSpotFilter);
								}
								hotSpotFilter.getMarkers().add(marker);
							}
						}
						// markerList is the listener's own list, or a throwaway list when there is
						// no listener, and it is null when the listener returns none for this id.
						if (markerList != null) {
							markerList.add(marker);
						}
						break;
					}
				}
			}
		}

		if (listener != null) {
			// Called even when no marker was grouped, with an empty map.
			listener.onMarkerParsedComplete(hotSpotFilterMap);
		}
	}

}
