package graph.animation;

import java.util.ArrayList;

/**
 * Collects bends in order and gives a cursor over them.
 */
class BendCollector {
    /**
     * Holds BendPoint objects in the order they were appended.
     */
    private final ArrayList bends = new ArrayList();

    public void append(BendPoint bend) {
        bends.add(bend);
    }

    /**
     * A cursor over the bends collected so far; bends appended later are not in it.
     */
    public BendCursor cursor() {
        // The cursor gets a copied array, so appending later leaves an existing cursor unchanged.
        return new ArrayBendCursor(bends.toArray());
    }

    Object[] toArray() {
        return bends.toArray();
    }

    /**
     * A cursor over a fixed array of bends.
     */
    static class ArrayBendCursor implements BendCursor {
        private final Object[] bends;
        /**
         * Starts at 0, the first bend. next and prev may step out of range; ok() is then false and
         * current() null.
         */
        private int pos;

        ArrayBendCursor(Object[] bends) {
            this.bends = bends;
        }

        public boolean ok() {
            return pos >= 0 && pos < bends.length;
        }

        public void next() {
            pos++;
        }

        public void prev() {
            pos--;
        }

        public Object current() {
            return ok() ? bends[pos] : null;
        }

        public BendPoint bend() {
            return (BendPoint) current();
        }

        public void toFirst() {
            pos = 0;
        }

        public void toLast() {
            // On an empty array this sets -1, so ok() is false.
            pos = bends.length - 1;
        }

        public int size() {
            return bends.length;
        }
    }
}
