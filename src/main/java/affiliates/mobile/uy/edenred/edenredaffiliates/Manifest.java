/*
 * Exposes the package's cloud-to-device message permission name as a compile-time string constant.
 */
package affiliates.mobile.uy.edenred.edenredaffiliates;

public final class Manifest {
    public final static class permission {
        public static final String C2D_MESSAGE = "uy.com.edenred.afiliados.permission.C2D_MESSAGE";
    }
}
