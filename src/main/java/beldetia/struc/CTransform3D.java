package beldetia.struc;

/**
 * A rotation about the origin, kept as a 3x3 matrix.
 */
public class CTransform3D {

    private double[][] m = new double[3][3];

    /** Creates the identity. */
    public CTransform3D() {
        setIdentity();
    }

    public void setIdentity() {
        for (int i = 0; i < 3; i++) {
            for (int j = 0; j < 3; j++) {
                m[i][j] = i == j ? 1 : 0;
            }
        }
    }

    /**
     * Adds a rotation by the given angle about the axis (ax, ay, az), applied after the
     * current one. The axis need not be of unit length.
     */
    public void rotate(double ax, double ay, double az, double degrees) {
        double n = Math.sqrt(ax * ax + ay * ay + az * az);
        double[] k = {ax / n, ay / n, az / n};
        double a = Math.toRadians(degrees);
        double c = Math.cos(a);
        double s = Math.sin(a);
        double[][] r = new double[3][3];
        for (int i = 0; i < 3; i++) {
            for (int j = 0; j < 3; j++) {
                r[i][j] = k[i] * k[j] * (1 - c) + (i == j ? c : 0);
            }
        }
        for (int i = 0; i < 3; i++) {
            int j = (i + 1) % 3;
            int l = (i + 2) % 3;
            r[j][l] -= s * k[i];
            r[l][j] += s * k[i];
        }
        double[][] p = new double[3][3];
        for (int i = 0; i < 3; i++) {
            for (int j = 0; j < 3; j++) {
                for (int l = 0; l < 3; l++) {
                    p[i][j] += r[i][l] * m[l][j];
                }
            }
        }
        m = p;
    }

    /** Returns the turned point as a new array of 3. */
    public double[] transform(double x, double y, double z) {
        double[] p = new double[3];
        for (int i = 0; i < 3; i++) {
            p[i] = m[i][0] * x + m[i][1] * y + m[i][2] * z;
        }
        return p;
    }
}
