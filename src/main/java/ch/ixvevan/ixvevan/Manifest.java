package ch.ixvevan.ixvevan;

public final class Manifest {

    /**
     * Keeps the push-message permission name in one constant, so code refers to it by field
     * instead of by literal.
     */
    public static final class permission {

        /**
         * Permission that grants receiving push notifications
         */
        public static final String C2D_MESSAGE
                = "com.unattimograffiti.graffiti.permission.C2D_MESSAGE";
    }

}
