package com.dorrobex.smsVerify;

/**
 * Wrapper class for the application's resources.
 */
public final class R {

    private R() {
        // Hide the constructor as this is a wrapper to application resources.
    }

}
