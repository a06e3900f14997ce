package com.syrevan.epub;

/**
 * The pages a CurlView shows. drawPages fills the drawer's front (side 1) and back (side 2) of
 * curl page index, for a page area of width x height pixels.
 */
interface PageProvider {
	int getPageCount();
	void drawPages(CurlDrawer drawer, int width, int height, int index);
}
