/*
 * Lets a component register its actions or settings on a LayoutCore.
 */
package dalrarel.layout.engine;

public interface LayoutConfigurer {
    void configure(final LayoutCore core);
}
