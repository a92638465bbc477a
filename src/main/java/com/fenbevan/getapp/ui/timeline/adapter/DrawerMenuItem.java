package com.fenbevan.getapp.ui.timeline.adapter;

/**
 * Title and icon resource for one menu row. The fields have no setters.
 */
public class DrawerMenuItem {


    private String title;
    private int iconResId;

    public DrawerMenuItem(){

    }

    public DrawerMenuItem(int iconResId, String title){

        this.iconResId = iconResId;
        this.title = title;
    }

    public int getIconResId() {

        return iconResId;
    }

    public String getTitle() {

        return title;
    }


}
