/*
 * Provides one pager page per alternative route, each a RoutingInnerFragment that holds that
 * route's segment list. Pages map to routes in reverse order, and the titles are numbered so they
 * match the same reversed mapping.
 */
package org.zenvevex.neshan.ui.routing;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.List;

import org.zenvevex.neshan.fragments.routing.RoutingInnerFragment;
import org.zenvevex.neshan.routing.route.RouteSegment;
import org.zenvevex.neshan.traffic.shiraz.R;

public class RoutingPagerAdapter extends FragmentPagerAdapter {

    private final List<List<RouteSegment>> routes;
    private final Context context;
    private final String suggestedRouteTitle;

    public RoutingPagerAdapter(FragmentManager fm, List<List<RouteSegment>> routes, Context context) {

        super(fm);

        this.routes = routes;
        this.context = context;
        suggestedRouteTitle = context.getResources().getString(R.string.suggested_route);
    }

    @Override
    public Fragment getItem(int position) {

        // The fragment is instantiated without arguments. Its segments are handed over through
        // setSegments rather than through an argument Bundle.
        final RoutingInnerFragment fragment = (RoutingInnerFragment) RoutingInnerFragment.instantiate(context,
                "org.zenvevex.neshan.fragments.routing.RoutingInnerFragment");
        fragment.setSegments(routes.get(routes.size() - position - 1)); // it's opposite order from ui screen
        return fragment;
    }

    @Override
    public int getCount() {

        return routes.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {

        // A single route gets the suggested_route_single title. Otherwise the number is
        // routes.size() - position, so with 3 routes, position 0 is titled with suggested_route
        // followed by 3 and shows routes[2].
        if (routes.size() == 1)
            return context.getResources().getString(R.string.suggested_route_single);
        else
            return suggestedRouteTitle + " " + (routes.size() - position);
    }
}
