// Stand-in for AChartEngine's GraphicalView: draws the axes and each series as a line in its renderer's
// colour, x over the data's range and y over the renderer's axis range; no more.
package org.achartengine;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

public class GraphicalView extends View {

	private final XYMultipleSeriesDataset dataset;
	private final XYMultipleSeriesRenderer renderer;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public GraphicalView(Context context, XYMultipleSeriesDataset dataset, XYMultipleSeriesRenderer renderer) {
		super(context);
		this.dataset = dataset;
		this.renderer = renderer;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int[] m = renderer.getMargins();
		float left = m[1], top = m[0], right = getWidth() - m[3], bottom = getHeight() - m[2];
		paint.setStrokeWidth(1);
		paint.setColor(renderer.getAxesColor());
		canvas.drawLine(left, top, left, bottom, paint);
		canvas.drawLine(left, bottom, right, bottom, paint);
		double minX = Double.MAX_VALUE, maxX = -Double.MAX_VALUE;
		for (int s = 0; s < dataset.getSeriesCount(); s++) {
			XYSeries series = dataset.getSeriesAt(s);
			for (int i = 0; i < series.getItemCount(); i++) {
				minX = Math.min(minX, series.getX(i));
				maxX = Math.max(maxX, series.getX(i));
			}
		}
		double minY = renderer.getYAxisMin(), maxY = renderer.getYAxisMax();
		// Only the axes are drawn when the renderer's y range is unset (NaN by default) or empty,
		// or when no series has a point; AChartEngine instead takes an unset y range from the
		// data.
		if (minX > maxX || !(maxY > minY)) {
			return;
		}
		double spanX = maxX > minX ? maxX - minX : 1;
		for (int s = 0; s < dataset.getSeriesCount() && s < renderer.getSeriesRendererCount(); s++) {
			XYSeries series = dataset.getSeriesAt(s);
			XYSeriesRenderer r = (XYSeriesRenderer) renderer.getSeriesRendererAt(s);
			paint.setColor(r.getColor());
			paint.setStrokeWidth(r.getLineWidth());
			for (int i = 1; i < series.getItemCount(); i++) {
				canvas.drawLine(x(series.getX(i - 1), minX, spanX, left, right), y(series.getY(i - 1), minY, maxY, top, bottom),
						x(series.getX(i), minX, spanX, left, right), y(series.getY(i), minY, maxY, top, bottom), paint);
			}
		}
	}

	private static float x(double v, double min, double span, float left, float right) {
		return (float) (left + (v - min) / span * (right - left));
	}

	private static float y(double v, double min, double max, float top, float bottom) {
		return (float) (bottom - (v - min) / (max - min) * (bottom - top));
	}
}
