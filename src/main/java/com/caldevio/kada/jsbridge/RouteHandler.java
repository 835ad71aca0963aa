/*
 * Process-wide registry that maps page URLs, with any query string stripped, to their controllers;
 * lookups for unregistered URLs return null.
 */
package com.caldevio.kada.jsbridge;

import java.util.HashMap;
import java.util.Map;

/**
 * 生命周期随整个程序，用来登记各controller，这样人和controller解耦
 */
public class RouteHandler {

    private Map<String, IControllerInvoker> routes = new HashMap<String, IControllerInvoker>();

    public static RouteHandler getInstance() {
        return FactoryHolder.instance;
    }

    private static class FactoryHolder {
        public static RouteHandler instance = new RouteHandler();
    }

    private RouteHandler() {

    }

    public IControllerInvoker getController(String url) {
        url = removeUrlParam(url);

        if (routes.containsKey(url)) {
            return routes.get(url);
        } else {
            return null;
        }
    }

    private String removeUrlParam(String url) {
        // Example: "page.html?id=1" becomes "page.html"; a '?' at index 0 is kept, so "?id=1"
        // stays whole.
        int index = url.indexOf("?");
        return index >= 1 ? url.substring(0, index) : url;
    }

    public boolean hasRoute(String url) {
        url = removeUrlParam(url);

        if (routes == null)
            return false;

        return routes.containsKey(url);
    }

    /**
     * Registering the same stripped URL again replaces the earlier controller.
     */
    public void registController(String url, Controller controller) {
        url = removeUrlParam(url);
        this.routes.put(url, controller);
    }
}
