/*
 * Stand-in for the inner ad SDK's native card config (see c_2), under its shrunk names; its
 * builder a_3 takes the card layout (c) and the ids of its views, and a() builds it.
 */
package com.inner.adsdk;

public class a_2 {
    final int layout;

    private a_2(int layout) {
        this.layout = layout;
    }

    public static class a_3 {
        private int layout;

        public a_3 b(String network, int template) {
            return this;
        }

        public a_3 c(String name, int layoutId) {
            layout = layoutId;
            return this;
        }

        public a_3 d(String name, int titleId) {
            return this;
        }

        public a_3 e(String name, int subTitleId) {
            return this;
        }

        public a_3 f(String name, int iconId) {
            return this;
        }

        public a_3 g(String name, int imageCoverId) {
            return this;
        }

        public a_3 h(String name, int mediaCoverId) {
            return this;
        }

        public a_3 i(String name, int detailId) {
            return this;
        }

        public a_3 j(String name, int actionButtonId) {
            return this;
        }

        public a_3 k(String name, int adChoicesId) {
            return this;
        }

        public a_2 a() {
            return new a_2(layout);
        }
    }
}
