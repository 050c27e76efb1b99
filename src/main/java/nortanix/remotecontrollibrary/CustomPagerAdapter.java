/*
 * Feeds a ViewPager from an in-memory list of plain Views. instantiateItem attaches the listed
 * view and returns that same view as the page key, which is why isViewFromObject compares by
 * identity.
 */
package nortanix.remotecontrollibrary;

import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

//Questa classe estende l'adapter di una pagina, settando come elementi del pager le View passate, invece di fragment
public class CustomPagerAdapter extends PagerAdapter {
    private ArrayList<View> views = new ArrayList<View>();

    /**
     * A view that is no longer in the list gives POSITION_NONE, which makes the pager drop that
     * page. Listed views report their current index.
     */
    public int getItemPosition(Object object) {
        int index = views.indexOf(object);
        if (index == -1)
            return POSITION_NONE;
        else
            return index;
    }

    public Object instantiateItem(ViewGroup container, int position) {
        View v = views.get(position);
        container.addView(v);
        return v;
    }

    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    public int getCount() {
        return views.size();
    }

    public int addView(View v) {
        return addView(v, views.size());
    }

    /**
     * position must be between 0 and the current size, or ArrayList.add throws
     * IndexOutOfBoundsException.
     */
    public int addView(View v, int position) {
        views.add(position, v);
        return position;
    }

    public int removeView(ViewPager pager, View v) {
        return removeView(pager, views.indexOf(v));
    }

    /**
     * Detaching and reattaching the adapter makes the pager throw away its pages and rebuild them
     * from the updated list. A view not in the list gives indexOf -1, and remove(-1) throws
     * IndexOutOfBoundsException.
     */
    public int removeView(ViewPager pager, int position) {
        pager.setAdapter(null);

        views.remove(position);

        pager.setAdapter(this);

        return position;
    }

    public View getView(int position) {
        return views.get(position);
    }

    public void removeAllView() {
        views.clear();
    }

    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

}
