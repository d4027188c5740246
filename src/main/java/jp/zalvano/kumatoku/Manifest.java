package jp.zalvano.kumatoku;

/**
 * Internal helper class used to reference build-time declared permissions.
 */
public final class Manifest {
    public static final class permission {
        /**
         * The fully qualified name of the permission declared for this package.
         */
        public static final String MAPS_RECEIVE = "jp.zalvano.kumatoku.permission.MAPS_RECEIVE";
    }
}
