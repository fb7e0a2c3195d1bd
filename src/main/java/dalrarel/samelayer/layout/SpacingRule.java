package dalrarel.samelayer.layout;

/**
 * Tells how much space two neighbouring nodes of a layer need between them.
 */
public interface SpacingRule
{
}
