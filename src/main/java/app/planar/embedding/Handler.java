/*
 * Marker extension with one handle method that takes an EdgeTypeMap.
 */
package app.planar.embedding;

import dalrarel.layout.orthogonal.Marker;

public interface Handler extends Marker 
{
   public void handle(EdgeTypeMap edgeSides);
}
