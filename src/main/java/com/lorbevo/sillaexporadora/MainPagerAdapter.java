/*
 * Builds the main screen pages from MainPage. Each position inflates that page's layout, attaches
 * it to the pager and returns the view itself as the page key. The control page wires its five
 * buttons to the touch listener passed in, and the debug page keeps its log TextView so setLogText
 * can update it.
 */
package com.lorbevo.sillaexporadora;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class MainPagerAdapter extends PagerAdapter {

    /**
     * These must match the declaration order of MainPage, since positions index MainPage.values().
     */
    public static final int POSITION_CONTROL = 0;
    public static final int POSITION_DEBUG = 1;

    private Context context;
    private View.OnTouchListener onTouchListener;
    private TextView tvLog = null;

    public MainPagerAdapter(Context c, View.OnTouchListener o) {
        this.context = c;
        this.onTouchListener = o;
    }

    @Override
    public Object instantiateItem(ViewGroup collection, int position) {
        MainPage page = MainPage.values()[position];
        LayoutInflater inflater = LayoutInflater.from(context);
        // Inflated with attachToRoot false and then added explicitly, so the returned object is
        // the page view itself.
        ViewGroup layout = (ViewGroup) inflater.inflate(page.getLayoutResId(), collection, false);
        collection.addView(layout);

        switch (page) {
            case CONTROL:
                layout.findViewById(R.id.buttonup).setOnTouchListener(onTouchListener);
                layout.findViewById(R.id.buttondown).setOnTouchListener(onTouchListener);
                layout.findViewById(R.id.buttonleft).setOnTouchListener(onTouchListener);
                layout.findViewById(R.id.buttonright).setOnTouchListener(onTouchListener);
                layout.findViewById(R.id.buttonlock).setOnTouchListener(onTouchListener);
                break;
            case DEBUG:
                // Reassigned each time the debug page is rebuilt, so updates go to its newest
                // view.
                tvLog = (TextView) layout.findViewById(R.id.log);
                break;
        }

        return layout;

    }

    @Override
    public void destroyItem(ViewGroup collection, int position, Object view) {
        collection.removeView((View) view);
    }

    /**
     * Text sent before the debug page exists is dropped; MainActivity re-sends the whole log on
     * each update, so nothing is lost for good.
     */
    public void setLogText(String t) {
        if (tvLog != null) {
            tvLog.setText(t);
        }
    }

    @Override
    public int getCount() {
        return MainPage.values().length;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // Identity holds because instantiateItem returns the inflated layout as the key.
        return view == object;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        MainPage page = MainPage.values()[position];
        return context.getString(page.getTitleResId());
    }

}
