// Stand-in for AChartEngine's XYSeriesRenderer: a series' line width (points are not drawn).
package org.achartengine.renderer;

import org.achartengine.chart.PointStyle;

public class XYSeriesRenderer extends SimpleSeriesRenderer {

	private float lineWidth = 1;

	public void setLineWidth(float lineWidth) {
		this.lineWidth = lineWidth;
	}

	public float getLineWidth() {
		return lineWidth;
	}

	public void setFillPoints(boolean fill) {}

	public void setPointStyle(PointStyle style) {}
}
