// Stands in for the GraphView 3.x library, which no registry serves: only the members the app calls.
package com.jjoe64.graphview;

import com.jjoe64.graphview.GraphView.GraphViewData;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The points of one line, and the graphs that show it. */
public class GraphViewSeries {

	final List<GraphViewData> data;
	final List<GraphView> graphs = new ArrayList<GraphView>();

	public GraphViewSeries(GraphViewData[] values) {
		data = new ArrayList<GraphViewData>(Arrays.asList(values));
	}

	/** Adds the point and redraws; scrollToEnd moves each graph's viewport to end at its x. */
	public void appendData(GraphViewData value, boolean scrollToEnd) {
		data.add(value);
		for (GraphView graph : graphs) {
			if (scrollToEnd) graph.scrollToEnd(value.valueX);
			graph.invalidate();
		}
	}
}
