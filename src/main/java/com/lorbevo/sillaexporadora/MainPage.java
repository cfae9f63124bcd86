/*
 * Pages of the main pager, each pairing a tab title resource with a layout resource. Declaration
 * order is the pager position: CONTROL is 0 and DEBUG is 1.
 */
package com.lorbevo.sillaexporadora;

public enum MainPage {

    CONTROL(R.string.control, R.layout.view_control),
    DEBUG(R.string.debug, R.layout.view_debug);

    private int titleResId;
    private int layoutResId;

    MainPage(int TitleResId, int LayoutResId) {
        titleResId = TitleResId;
        layoutResId = LayoutResId;
    }

    public int getTitleResId() {
        return titleResId;
    }

    public int getLayoutResId() {
        return layoutResId;
    }

}
