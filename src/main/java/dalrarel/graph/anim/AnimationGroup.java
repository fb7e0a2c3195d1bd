package dalrarel.graph.anim;

/**
 * An animation made of other animations, run together or one after another; see
 * {@link AnimationFactory#createParallel()} and {@link AnimationFactory#createSequence()}.
 */
public interface AnimationGroup extends Animation {
    /**
     * Adds an animation to the group.
     */
    void add(Animation animation);
}
