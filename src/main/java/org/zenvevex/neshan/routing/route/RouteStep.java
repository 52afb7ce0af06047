/*
 * Holds a named route step group and its label/value price details; Detail.toString renders each
 * detail as an HTML snippet with a bold green label, followed by the value and a currency word.
 */
package org.zenvevex.neshan.routing.route;

import java.util.ArrayList;
import java.util.List;

public class RouteStep {
    public static class Detail {
        private final String label;
        private final String value;

        public Detail(final String label, final String value) {
            this.label = label;
            this.value = value;
        }

        @Override
        public String toString() {
            return String.format("<font color='#10c074'><b>%s</b></font>: %s تومان", label, value);
        }
    }

    public final String name;
    public final List<Detail> details = new ArrayList<>();

    public RouteStep(final String name) {
        this.name = name;
    }
}
