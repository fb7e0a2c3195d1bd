package dalrarel.graph.anim;

import java.util.ArrayList;

/**
 * Makes animations that combine or change other animations.
 */
public final class AnimationFactory {
    private AnimationFactory() {
    }

    /**
     * A group whose animations run at the same time; it takes as long as the longest of them, and
     * the shorter ones end early.
     */
    public static AnimationGroup createParallel() {
        return new Parallel();
    }

    /**
     * A group whose animations run one after another, in the order they were added; each starts
     * when the one before has ended.
     */
    public static AnimationGroup createSequence() {
        return new Sequence();
    }

    /**
     * An animation that shows nothing for the given time, in milliseconds.
     */
    public static Animation createDelay(final long duration) {
        return new Animation() {
            public void prepareLayout() {
            }

            public void interpolate(double time) {
            }

            public void resetView() {
            }

            public long getDelay() {
                return duration;
            }
        };
    }

    /**
     * The animation run at a pace that starts slowly, speeds up and slows down again at the end.
     */
    public static Animation createEasedAnimation(final Animation animation) {
        return new Animation() {
            public void prepareLayout() {
                animation.prepareLayout();
            }

            public void interpolate(double time) {
                // (1 - cos(pi * t)) / 2 maps 0 to 0, 0.5 to 0.5 and 1 to 1, and 0.25 to about
                // 0.146. A time of 1 or more passes exactly 1, so the last frame reaches the end
                // state.
                animation.interpolate(time >= 1 ? 1 : (1 - Math.cos(Math.PI * time)) / 2);
            }

            public void resetView() {
                animation.resetView();
            }

            public long getDelay() {
                return animation.getDelay();
            }
        };
    }

    private static class Parallel implements AnimationGroup {
        private final ArrayList animations = new ArrayList();

        public void add(Animation animation) {
            animations.add(animation);
        }

        public void prepareLayout() {
            for (int i = 0; i < animations.size(); i++) {
                ((Animation) animations.get(i)).prepareLayout();
            }
        }

        /**
         * Each animation gets the share of its own time; e.g. in a group of 1000 ms at 0.25, an
         * animation of 500 ms is at 0.5.
         */
        public void interpolate(double time) {
            long duration = getDelay();
            for (int i = 0; i < animations.size(); i++) {
                Animation a = (Animation) animations.get(i);
                long own = a.getDelay();
                // An animation with no time of its own is shown at its end, which also avoids
                // dividing by zero. With a group of 0 ms every animation gets 1.
                a.interpolate(own <= 0 ? 1 : Math.min(1, time * duration / own));
            }
        }

        public void resetView() {
            for (int i = 0; i < animations.size(); i++) {
                ((Animation) animations.get(i)).resetView();
            }
        }

        public long getDelay() {
            // Starting at 0 makes an empty group take no time.
            long max = 0;
            for (int i = 0; i < animations.size(); i++) {
                max = Math.max(max, ((Animation) animations.get(i)).getDelay());
            }
            return max;
        }
    }

    /**
     * Runs its animations in turn. An animation is prepared when its turn comes and ended (a last
     * frame at 1 and its clean-up) before the next one starts, so each starts from the state the
     * one before left.
     */
    private static class Sequence implements AnimationGroup {
        private final ArrayList animations = new ArrayList();
        /** Index of the animation that runs now; those before it have ended. */
        private int current;
        private boolean started;

        public void add(Animation animation) {
            animations.add(animation);
        }

        public void prepareLayout() {
            // Only resets the position, so the group can be played again. Each animation is
            // prepared when its turn comes.
            current = 0;
            started = false;
        }

        public void interpolate(double time) {
            // The time that has passed, in milliseconds.
            double elapsed = time * getDelay();
            double start = 0;
            // start becomes the sum of the times of the animations that have already ended.
            for (int i = 0; i < current; i++) {
                start += ((Animation) animations.get(i)).getDelay();
            }
            while (current < animations.size()) {
                Animation a = (Animation) animations.get(current);
                if (!started) {
                    a.prepareLayout();
                    started = true;
                }
                long own = a.getDelay();
                // The time < 1 test ends every remaining animation on the last frame, even if
                // rounding leaves elapsed short of their end. An animation of 0 ms never passes
                // this test, so it is never divided by.
                if (elapsed < start + own && time < 1) {
                    // For example, with animations of 200 and 300 ms at time 0.6, elapsed is 300,
                    // the first has ended, and the second is at (300 - 200) / 300 = 1/3.
                    a.interpolate((elapsed - start) / own);
                    return;
                }
                a.interpolate(1);
                a.resetView();
                start += own;
                current++;
                // The next animation still has to be prepared.
                started = false;
            }
        }

        /**
         * Ends the animations that have not ended yet.
         */
        public void resetView() {
            // Runs the remaining animations to their end and clean-up. Those that have already
            // ended are not touched again, because current is past them.
            interpolate(1);
        }

        public long getDelay() {
            // An empty sequence takes 0 ms.
            long sum = 0;
            for (int i = 0; i < animations.size(); i++) {
                sum += ((Animation) animations.get(i)).getDelay();
            }
            return sum;
        }
    }
}
