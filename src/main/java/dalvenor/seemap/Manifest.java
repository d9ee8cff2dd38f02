/*
 * Holds the app's C2D_MESSAGE permission name as a constant.
 */
package dalvenor.seemap;

public final class Manifest {

    public static final class permission {
        public static final String C2D_MESSAGE =
                "dalvenor.seemap.permission.C2D_MESSAGE";
    }
}
