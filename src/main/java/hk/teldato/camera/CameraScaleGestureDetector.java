/*
 * Turns pinch gestures into stepwise camera zoom changes. The constructor taking an OnZoomListener
 * wraps it in a scale listener that turns each scale factor into a signed zoom step and reports
 * the start and end of the gesture. getDefaultDetector supplies a listener that keeps a running
 * zoom level and clamps it to the camera's range. That listener applies the level smoothly when
 * supported and shows the zoom ratio in an optional indicator.
 */
package hk.teldato.camera;

import android.content.Context;
import android.hardware.Camera;
import android.hardware.Camera.Parameters;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.TextView;

import java.util.List;

public class CameraScaleGestureDetector extends ScaleGestureDetector {

	public OnZoomListener zoomCallback;

	public interface OnZoomListener {
		public void onZoomBegin();
		public void onZoom(int levelChanged);
		public void onZoomEnd();
	}

	public CameraScaleGestureDetector(Context context,
			OnScaleGestureListener listener) {
		super(context, listener);

	}

	public static CameraScaleGestureDetector getDefaultDetector(Context context, final TextView indicator, final Camera camera) {
		CameraScaleGestureDetector.OnZoomListener callback = new CameraScaleGestureDetector.OnZoomListener() {
			// Running zoom level shared across all gestures of this detector; it starts at zero
			// and is not read back from the camera.
			int mCurrentZoomLevel = 0;

			@Override
			public void onZoomBegin() {
				if (indicator != null)
					indicator.setVisibility(View.VISIBLE);
			}

			@Override
			public void onZoomEnd() {
				if (indicator != null)
					indicator.setVisibility(View.INVISIBLE);
			}

			@Override
			public void onZoom(int levelChanged) {
				Parameters params = camera.getParameters();
				if (params.isZoomSupported()) {

					mCurrentZoomLevel += levelChanged;
					int max = params.getMaxZoom();
					if (mCurrentZoomLevel > max)
						mCurrentZoomLevel = max;
					// Keeps the level within 0..max, e.g. level 28 plus a step of 5 with max 30
					// yields 30.
					if (mCurrentZoomLevel < 0)
						mCurrentZoomLevel = 0;

					if (params.isSmoothZoomSupported()) {
						camera.startSmoothZoom(mCurrentZoomLevel);
					} else {
						params.setZoom(mCurrentZoomLevel);
						camera.setParameters(params);
					}
					// getting the actual zoom level
					List<Integer> zoomRatios = params.getZoomRatios();
					if (indicator != null )
						indicator.setText(getZoomLevelString(zoomRatios.get(mCurrentZoomLevel)));
				}
			}

		};

		return new CameraScaleGestureDetector(context, callback);
	}

	public static String getZoomLevelString(int level) {
		// Ratios come in hundredths: 150 becomes "1.50x".
		double ratio = level/ 100.0;
		return String.format("%.2fx", ratio);
	}

	public CameraScaleGestureDetector(Context context, final OnZoomListener callback) {
		super(context, new SimpleOnScaleGestureListener() {

			@Override
			public boolean onScale(ScaleGestureDetector detector) {

				if (detector.getScaleFactor() < 1.0f) {
					// zoom out
					double level = 100 - Math.round(detector.getScaleFactor() * 100.0f);

					int actualLevel = (int)level / 2;
					// Steps below one are ignored; returning false makes ScaleGestureDetector keep
					// measuring from the last accepted event, so slow pinches still add up to a
					// step.
					if (actualLevel < 1) return false;

					callback.onZoom(- actualLevel);

				} else {
					// A factor of 1.03 gives 3, halved to a step of 1.
					double level = Math.round(detector.getScaleFactor() * 100.0f) - 100;

					int actualLevel = (int)level / 2;
					if (actualLevel < 1) return false;

					callback.onZoom( actualLevel );
				}

				return true;
			}

			@Override
			public boolean onScaleBegin(ScaleGestureDetector detector) {
				callback.onZoomBegin();
				// Returning true lets the gesture go on to onScale.
				return true;
			}

			@Override
			public void onScaleEnd(ScaleGestureDetector detector) {
				super.onScaleEnd(detector);
				callback.onZoomEnd();
			}

		});


		zoomCallback = callback;
	}
}
