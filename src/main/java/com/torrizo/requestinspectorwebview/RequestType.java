package com.torrizo.requestinspectorwebview;

/**
 * Type of the request
 */
public enum RequestType {
    /**
     * Order matters to anything using ordinal(); add new values at the end.
     */
    FETCH,
    XML_HTTP,
    FORM,
    HTML
}
