package com.assaabloy.mobilekeys.api.secureelement;

/**
 * Options of removing the mobile keys from the secure element; the software secure element
 * needs none.
 */
public class AsynchronousUninstallParameters {
}
