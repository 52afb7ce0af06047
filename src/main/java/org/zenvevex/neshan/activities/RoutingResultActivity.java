/*
 * Shows the most recently saved routes as tabbed pager pages, one page per route group. onCreate
 * reads the saved route JSON, routing type and color from the NESHAN preferences. parseRoutes then
 * turns the JSON into routeGroups using the parser for that type, and initViews builds the pager,
 * color bars and type icon. Pages are laid out in reverse, so currentPage, which counts from the
 * start of routeGroups, is converted to and from pager positions.
 */
package org.zenvevex.neshan.activities;

import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.zenvevex.neshan.routing.route.RouteParser;
import org.zenvevex.neshan.routing.route.RouteSegment;
import org.zenvevex.neshan.traffic.shiraz.R;
import org.zenvevex.neshan.ui.routing.RoutingPagerAdapter;
import android.support.design.widget.TabLayout;

public class RoutingResultActivity extends AppCompatActivity {
    /**
     * Index into routeGroups of the selected group; the matching pager position is
     * routeGroups.size() - currentPage - 1.
     */
    private int currentPage;

    private String routingType;
    private int routingTypeColor;
    private TabLayout tabLayout;
    private Typeface typeface;

    /**
     * Filled by parseRoutes; stays null when the type has no parser case, a parser returns null,
     * or the JSON is rejected.
     */
    private List<List<RouteSegment>> routeGroups;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Assumes the launching intent carries extras; a missing current_page key reads as 0.
        currentPage = getIntent().getExtras().getInt("current_page");

        SharedPreferences neshanPrefs = getSharedPreferences("NESHAN", MODE_PRIVATE);
        // The empty default makes the JSONObject constructor in parseRoutes throw, which leads to
        // the routing error toast.
        String lastRoutes = neshanPrefs.getString("LAST_ROUTES_JSON", "");
        routingType = neshanPrefs.getString("routing_type", "");
        routingTypeColor = neshanPrefs.getInt("routing_type_color",0);

        // Parsing runs before initViews because the pager adapter is built from routeGroups.
        parseRoutes(lastRoutes);

        typeface = Typeface.createFromAsset(getAssets(), getResources().getString(R.string.font_path));

        initViews();
    }

    private void initViews(){
        setContentView(R.layout.activity_routing);

        ViewPager viewPager = (ViewPager) findViewById(R.id.viewpager);
        tabLayout = (TabLayout) findViewById(R.id.tabRouting);
        ImageView typeImageView = (ImageView) findViewById(R.id.vehicleImageView);

        FrameLayout vehicleColorFrameLayout = (FrameLayout) findViewById(R.id.vehicleColorFrameLayout);
        FrameLayout footerColorFrameLayout = (FrameLayout) findViewById(R.id.footerColorFrameLayout);
        // The default color 0 is fully transparent, so with no stored color both bars and the icon
        // tint become see-through.
        vehicleColorFrameLayout.setBackgroundColor(routingTypeColor);
        footerColorFrameLayout.setBackgroundColor(routingTypeColor);

        typeImageView.setColorFilter(routingTypeColor, PorterDuff.Mode.SRC_ATOP);

        // Any other type, including the empty default, keeps the image set in the layout.
        switch (routingType) {
            case "ROUTING_TYPE_WALK":
                typeImageView.setImageResource(R.drawable.ic_directions_walk);
                break;
            case "ROUTING_TYPE_BIKE":
                typeImageView.setImageResource(R.drawable.ic_directions_bike);
                break;
            case "ROUTING_TYPE_CAR":
                typeImageView.setImageResource(R.drawable.ic_directions_car);
                break;
            case "ROUTING_TYPE_TAXI":
                typeImageView.setImageResource(R.drawable.ic_directions_taxi);
                break;
            case "ROUTING_TYPE_BUS":
                typeImageView.setImageResource(R.drawable.ic_directions_bus);
                break;
            case "ROUTING_TYPE_TRANSIT":
                typeImageView.setImageResource(R.drawable.ic_directions_transit);
                break;
        }

        final RoutingPagerAdapter adapter = new RoutingPagerAdapter(getSupportFragmentManager(),routeGroups,this);
        viewPager.setAdapter(adapter);
        // Jumps to the last page first, then to the page for currentPage; with 4 groups and
        // currentPage 1 the pager ends on position 2.
        viewPager.setCurrentItem(adapter.getCount() - 1);
        viewPager.setCurrentItem(adapter.getCount() - currentPage - 1);
        // Keeps up to 10 pages on each side of the current one alive instead of recreating them
        // while swiping.
        viewPager.setOffscreenPageLimit(10);

        tabLayout.setupWithViewPager(viewPager);

        // pages are laid out in reverse order
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                super.onPageSelected(position);
                // With 3 groups, selecting position 0 sets currentPage to 2.
                currentPage = routeGroups.size() - position - 1;
            }
        });

        // Must follow setupWithViewPager, which creates the tab views that applyTabTypeface walks.
        applyTabTypeface();
    }

    private void applyTabTypeface() { //set custom typeface to tab headers
        // Relies on the TabLayout's first child holding one ViewGroup per tab, with each tab's
        // label as a direct TextView child.
        ViewGroup vg = (ViewGroup) tabLayout.getChildAt(0);
        int tabsCount = vg.getChildCount();
        for (int j = 0; j < tabsCount; j++) {
            ViewGroup vgTab = (ViewGroup) vg.getChildAt(j);
            int tabChildsCount = vgTab.getChildCount();
            for (int i = 0; i < tabChildsCount; i++) {
                View tabViewChild = vgTab.getChildAt(i);
                if (tabViewChild instanceof TextView) {
                    ((TextView) tabViewChild).setTypeface(typeface);
                }
            }
        }
    }

    private void parseRoutes(String lastRoutes) {
        try {
            JSONObject response = new JSONObject(lastRoutes);

            switch (routingType) {
                case "ROUTING_TYPE_BUS":
                    // Each parser receives the data array inside the res object. WALK and TRANSIT
                    // have no case here, so routeGroups stays null for them.
                    routeGroups = RouteParser.parseBus(this, response.getJSONObject("res").getJSONArray("data"));
                    break;
                case "ROUTING_TYPE_CAR":
                    routeGroups = RouteParser.parseCar(this, response.getJSONObject("res").getJSONArray("data"));
                    break;
                case "ROUTING_TYPE_TAXI":
                    routeGroups = RouteParser.parseTaxi(this, response.getJSONObject("res").getJSONArray("data"));
                    break;
                case "ROUTING_TYPE_BIKE":
                    routeGroups = RouteParser.parseBike(this, response.getJSONObject("res").getJSONArray("data"));
                    break;

            }

            // A null result gets the same error toast as malformed JSON.
            if (routeGroups == null) {
                Toast.makeText(this, R.string.error_in_routing, Toast.LENGTH_SHORT).show();
                return;
            }

        } catch (JSONException e) {
            Toast.makeText(this, R.string.error_in_routing, Toast.LENGTH_SHORT).show();
            e.printStackTrace();
        }
    }
}
