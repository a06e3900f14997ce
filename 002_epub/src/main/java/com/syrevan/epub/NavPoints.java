/*
 * Holds NavPoint entries in the order they were added and hands them back by position.
 */
package com.syrevan.epub;

import java.util.ArrayList;

/** The table of contents in document order. */
public class NavPoints {
	private final ArrayList<NavPoint> navPoints = new ArrayList<NavPoint>();

	public int getSize(){
		return navPoints.size();
	}
	public NavPoint getNavPoint(int index){
		// An index outside 0 to getSize()-1 throws IndexOutOfBoundsException.
		return navPoints.get(index);
	}
	public void addNavPoint(NavPoint navPoint){
		navPoints.add(navPoint);
	}
}
