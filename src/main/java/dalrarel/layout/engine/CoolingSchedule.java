/*
 * A stop criterion whose convergence limits follow a single temperature value. setTemperature
 * recomputes threshold as 0.5 - 0.48 * t and minChange as 0.2 - 0.18 * t, so t = 1.0 gives 0.02
 * for both and t = 0.0 gives 0.5 and 0.2. A higher temperature therefore demands smaller movement
 * and change before the run stops.
 */
package dalrarel.layout.engine;

public class CoolingSchedule extends ConvergenceCriterion {
    private double temperature;

    public CoolingSchedule() {
        this.setMaxTime(Long.MAX_VALUE);
        this.setTemperature(1.0);
    }

    public double getTemperature() {
        return this.temperature;
    }

    public void setTemperature(final double temperature) {
        this.temperature = temperature;
        this.updateRates(temperature);
    }

    private void updateRates(final double value) {
        final double lowThreshold = 0.02;
        final double highThreshold = 0.5;
        this.setThreshold(highThreshold - (highThreshold - lowThreshold) * value);
        final double lowMinChange = 0.02;
        final double highMinChange = 0.2;
        this.setMinChange(highMinChange - (highMinChange - lowMinChange) * value);
    }
}
