/*
 * Holds a title and text pair whose toString renders HTML: the title in bold with a fixed font
 * color, a colon, then the text and a fixed suffix word.
 */
package org.zenvevex.neshan.routing.directions;

public class RouteCaptions {

    public static class StyledCaption {

        private final String title;
        private final String text;

        public StyledCaption(String title, String text) {
            this.title = title;
            this.text = text;
        }

        @Override
        public String toString() {
            return String.format("<font color='#10c074'><b>%s</b></font>: %s تومان", title, text);
        }
    }
}
