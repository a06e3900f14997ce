// Stand-in for AChartEngine's SimpleSeriesRenderer: a series' colour (value labels are not drawn).
package org.achartengine.renderer;

public class SimpleSeriesRenderer {

	private int color = 0xff0000ff;

	public void setColor(int color) {
		this.color = color;
	}

	public int getColor() {
		return color;
	}

	public void setDisplayChartValues(boolean display) {}

	public void setChartValuesTextSize(float size) {}

	public void setChartValuesSpacing(float spacing) {}
}
