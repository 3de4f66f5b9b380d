/*
 * Constants shared by the view-setting code: a settings name, the keys for view and sort type, and
 * int codes for grid and list views.
 */
package com.taldaro.container;

public class ViewSettings {
    public static final String THUMBNAIL_FILE_NAME = "t_0001.ipf";
    public static final String SETTINGS_NAME = "SETTING";
    public static final String VIEW_TYPE_KEY = "view_type";
    public static final String SORT_TYPE_KEY = "sort_type";
    public static final int VIEW_TYPE_GRID = 100;
    public static final int VIEW_TYPE_LIST = 200;
}
