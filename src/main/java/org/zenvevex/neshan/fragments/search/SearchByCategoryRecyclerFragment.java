package org.zenvevex.neshan.fragments.search;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.zenvevex.neshan.map.nodes.POINode;
import org.zenvevex.neshan.search.adapter.CategorySearchAdapter;

/**
 * Search page listing the results grouped by layer, one expandable group per layer key (the
 * node's icon name, a layers table name) in the order the results come.
 */
public class SearchByCategoryRecyclerFragment extends SearchRecyclerFragment {

    @Override
    protected void showResults(ArrayList<POINode> results) {
        Map<String, List<Object>> groups = new LinkedHashMap<>();
        Map<String, Integer> layerIds = new LinkedHashMap<>();
        for (POINode node : results) {
            if (!groups.containsKey(node.getIconName())) {
                groups.put(node.getIconName(), new ArrayList<>());
                layerIds.put(node.getIconName(), node.getLayerId());
            }
            groups.get(node.getIconName()).add(node);
        }
        List<CategorySearchAdapter.CategoryGroup> categoryGroups = new ArrayList<>();
        for (Map.Entry<String, List<Object>> group : groups.entrySet()) {
            categoryGroups.add(new CategorySearchAdapter.CategoryGroup(group.getValue(), layerIds.get(group.getKey()), group.getKey(), true));
        }
        recyclerView.setAdapter(new CategorySearchAdapter(getActivity(), categoryGroups));
    }
}
