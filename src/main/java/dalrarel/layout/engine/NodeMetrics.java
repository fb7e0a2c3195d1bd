/*
 * A read-only view of one node's layout state: size, position, forces, value limits, temperature
 * and flags. ThrottledLayout.metricsFor returns one, getNodeBounds reads its size, and
 * RestrictedLayout.getNodeValue reads its value.
 */
package dalrarel.layout.engine;

import dalrarel.core.base.Node;

public interface NodeMetrics {
    Coords getSize();

    double getForce();

    double getEnergy();

    double getDistance();

    double getSpeed();

    double getWeight();

    double getValue();

    Coords getPosition();

    double getX();

    double getY();

    double getMinValue();

    double getMaxValue();

    double getTemperature();

    Node getNode();

    boolean isFixed();

    NodeMetrics getParent();

    double getHeight();

    double getWidth();

    boolean isLocked();

    boolean isPinned();
}
