/*
 * Approximates cosine from a table covering a quarter period, shared as one lazily built instance.
 * A full period spans four times the table length in integer steps. Each lookup folds its position
 * into one of four quadrants, which read the table directly, negated, mirrored, or mirrored
 * without negation.
 */
package eu.dranotro.audio;

public class PrecompCos {

    private static PrecompCos instance = null;

    private final double[] values;
    private final int precision;
    private final int size;

    private PrecompCos(int precision) {
        this.precision = precision;
        this.values = new double[1 << precision];
        // The step angle is pi over twice the entry count, so the entries run from cos 0 up to
        // just below pi over two.
        double factor = Math.PI / (this.values.length << 1);
        for (int i = 0; i < this.values.length; i++) {
            this.values[i] = Math.cos(i * factor);
        }
        this.size = this.values.length << 2;
    }

    public int size() {
        return this.size;
    }

    public double cos(double radians) {
        // Converts radians to steps with truncation. Pi maps to 8192 with the 4096-entry table,
        // the start of the third quadrant, which yields -1.
        int position = (int) (2 * radians * this.values.length / Math.PI);
        return cos(position);
    }

    public double cos(int position) {
        // A negative position is brought into range too, since cosine repeats every size() steps.
        position = (position % this.size() + this.size()) % this.size();
        if (position < this.values.length) {
            return this.values[position];
        } else {
            position -= this.values.length;
            if (position < this.values.length) {
                return -this.values[this.values.length - position - 1];
            } else {
                position -= this.values.length;
                if (position < this.values.length) {
                    return -this.values[position];
                } else {
                    position -= this.values.length;
                    return this.values[this.values.length - position - 1];
                }
            }
        }
    }

    public static synchronized PrecompCos getInstance() {
        if (instance == null) {
            // Precision 12 gives 4096 entries and a period of 16384 steps, and synchronization
            // stops concurrent first callers from building two tables.
            instance = new PrecompCos(12);
        }
        return instance;
    }

}
