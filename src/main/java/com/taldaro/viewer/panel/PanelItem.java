/*
 * Plain holder for one pager image. The constructor used decides whether pageIndex or path is
 * filled; the other keeps its default of 0 or null.
 */
package com.taldaro.viewer.panel;

/**
 * One image of the answer or image pager: type 100 is a book page by index, 101 an answer file
 * and 102 a resource image, both by path.
 */
public class PanelItem {
    public int type;
    public int pageIndex;
    public String path;

    public PanelItem(int type, int pageIndex) {
        this.type = type;
        this.pageIndex = pageIndex;
    }

    public PanelItem(int type, String path) {
        this.type = type;
        this.path = path;
    }
}
