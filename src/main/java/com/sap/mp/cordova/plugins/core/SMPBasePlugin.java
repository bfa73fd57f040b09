package com.sap.mp.cordova.plugins.core;

import com.sap.smp.client.supportability.ClientLogger;
import com.sap.smp.client.supportability.Supportability;

import org.apache.cordova.CordovaPlugin;

/**
 * Base class of the app's Cordova plugins: gives each its logger.
 */
public class SMPBasePlugin extends CordovaPlugin {

    /**
     * Reads the cordova field, so call this only after initialize has set it.
     */
    protected ClientLogger getLogger(String id) {
        return Supportability.getInstance().getClientLogger(cordova.getActivity(), id);
    }
}
