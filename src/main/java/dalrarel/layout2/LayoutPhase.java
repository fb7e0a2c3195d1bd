package dalrarel.layout2;

/**
 * Marks a class that carries out one phase of a layered drawing, such as splitting long edges.
 * A caller runs each phase by itself.
 */
interface LayoutPhase
{
}
