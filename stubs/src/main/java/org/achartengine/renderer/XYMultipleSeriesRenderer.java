// Stand-in for AChartEngine's XYMultipleSeriesRenderer: the series renderers, margins, axis range and colour; titles, labels, legend and grid are not drawn.
package org.achartengine.renderer;

import android.graphics.Paint;

import java.util.ArrayList;
import java.util.List;

public class XYMultipleSeriesRenderer {

	private final List<SimpleSeriesRenderer> renderers = new ArrayList<SimpleSeriesRenderer>();
	private int[] margins = {20, 30, 10, 20};
	private double yMin = Double.NaN, yMax = Double.NaN;
	private int axesColor = 0xffaaaaaa;

	public void addSeriesRenderer(SimpleSeriesRenderer renderer) {
		renderers.add(renderer);
	}

	public int getSeriesRendererCount() {
		return renderers.size();
	}

	public SimpleSeriesRenderer getSeriesRendererAt(int index) {
		return renderers.get(index);
	}

	public void setMargins(int[] margins) {
		this.margins = margins;
	}

	public int[] getMargins() {
		return margins;
	}

	public void setYAxisMin(double min) {
		yMin = min;
	}

	public double getYAxisMin() {
		return yMin;
	}

	public void setYAxisMax(double max) {
		yMax = max;
	}

	public double getYAxisMax() {
		return yMax;
	}

	public void setAxesColor(int color) {
		axesColor = color;
	}

	public int getAxesColor() {
		return axesColor;
	}

	/**
	 * These setters keep nothing, whereas AChartEngine stores each value for drawing and returns
	 * it from the matching getter.
	 */
	public void setAxisTitleTextSize(float size) {}
	public void setChartTitleTextSize(float size) {}
	public void setLabelsTextSize(float size) {}
	public void setLegendTextSize(float size) {}
	public void setPointSize(float size) {}
	public void setChartTitle(String title) {}
	public void setXTitle(String title) {}
	public void setYTitle(String title) {}
	public void setLabelsColor(int color) {}
	public void setXLabels(int labels) {}
	public void setYLabels(int labels) {}
	public void setShowGrid(boolean showGrid) {}
	public void setXLabelsAlign(Paint.Align align) {}
	public void setYLabelsAlign(Paint.Align align) {}
	public void setZoomButtonsVisible(boolean visible) {}
}
