/*
 * Maps each server service to the path string getServicePath returns.
 */
package com.callalin.pub.bar;

enum ServiceType {
    PATCH("patch");

    private final String servicePath;

    ServiceType(String servicePath) {
        this.servicePath = servicePath;
    }

    String getServicePath() {
        return servicePath;
    }
}
