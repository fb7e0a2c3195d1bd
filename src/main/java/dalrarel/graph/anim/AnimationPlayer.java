package dalrarel.graph.anim;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.Timer;

import graph.animation.Handler;

/**
 * Plays animations: it calls each frame of an animation in turn, at the pace of its time, and
 * has its listeners, the views that show the animated graph, repaint after each frame. A blocking
 * player returns when the animation has ended; any other player runs the frames on the Swing
 * event thread and returns at once.
 */
public class AnimationPlayer {
    /** Time between two frames, in milliseconds. */
    private static final int FRAME_TIME = 25;

    private final boolean blocking;
    private final ArrayList listeners = new ArrayList();

    /**
     * A blocking player.
     */
    public AnimationPlayer() {
        this(true);
    }

    public AnimationPlayer(boolean blocking) {
        this.blocking = blocking;
    }

    /**
     * Adds a view that repaints after each frame.
     */
    public void addAnimationListener(Handler view) {
        listeners.add(view);
    }

    /**
     * Plays the animation from its start to its end.
     */
    public void animate(final Animation animation) {
        // Preparation happens before the clock starts, so its cost does not eat into the frames.
        animation.prepareLayout();
        final long start = System.currentTimeMillis();
        final long duration = animation.getDelay();
        if (blocking) {
            double time;
            do {
                time = share(start, duration);
                animation.interpolate(time);
                repaint();
                if (time < 1) {
                    try {
                        Thread.sleep(FRAME_TIME);
                    } catch (InterruptedException e) {
                        // The interrupt flag is restored so the caller still sees it. The end
                        // state is shown before the clean-up, as on a normal finish.
                        Thread.currentThread().interrupt();
                        animation.interpolate(1);
                        break;
                    }
                }
            } while (time < 1);
            animation.resetView();
            repaint();
        } else {
            // A Swing Timer fires on the event thread, so every frame and repaint runs there.
            final Timer timer = new Timer(FRAME_TIME, null);
            timer.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    double time = share(start, duration);
                    animation.interpolate(time);
                    // The timer stops before the clean-up, so no later tick shows a frame after
                    // resetView.
                    if (time >= 1) {
                        timer.stop();
                        animation.resetView();
                    }
                    repaint();
                }
            });
            // The first frame is shown at once instead of after FRAME_TIME.
            timer.setInitialDelay(0);
            timer.start();
        }
    }

    private static double share(long start, long duration) {
        // A zero or negative time finishes on the first frame, without dividing by zero.
        if (duration <= 0) {
            return 1;
        }
        // For example, 500 ms into 2000 ms gives 0.25. Past the end the value stays 1.
        return Math.min(1, (double) (System.currentTimeMillis() - start) / duration);
    }

    private void repaint() {
        for (int i = 0; i < listeners.size(); i++) {
            ((Handler) listeners.get(i)).update();
        }
    }
}
