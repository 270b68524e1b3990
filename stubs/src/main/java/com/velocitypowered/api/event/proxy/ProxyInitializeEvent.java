// Stand-in for the Velocity proxy's API (the host is not served from Maven Central): only what the plug-in uses.
package com.velocitypowered.api.event.proxy;

/** Delivered once the proxy has loaded its plug-ins. */
public final class ProxyInitializeEvent {
}
