// Stands in for the GraphView 3.x library, which no registry serves: only the members the app calls.
package com.jjoe64.graphview;

import android.content.Context;

/** A graph whose points are joined by lines. */
public class LineGraphView extends GraphView {

	public LineGraphView(Context context, String title) {
		super(context, title);
	}
}
