/*
 * Names the two actions a server request can ask for.
 */
package com.callalin.pub.bar;

/**
 * Server actions; ApiRequest puts the name at the end of the URL.
 */
enum ApiAction {
    VERSION_CHECK,
    REPORT
}
