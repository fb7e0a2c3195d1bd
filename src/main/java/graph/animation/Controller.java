package graph.animation;

/**
 * The controller of a view, as {@link ViewSettings#getController()} gives it: the object that
 * handles the user input of the view.
 */
public interface Controller
{
}
