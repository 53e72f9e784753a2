package cn.renveren.starter.log.enums;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;

/**
 * The parts of an HTTP exchange to include in the logged output.
 */
public enum Include {

    /**
     * Include request headers.
     */
    REQUEST_HEADERS,

    /**
     * Include request body.
     */
    REQUEST_BODY,

    /**
     * Include request param.
     */
    REQUEST_PARAM,

    /**
     * Include response headers.
     */
    RESPONSE_HEADERS,

    /**
     * Include response body.
     */
    RESPONSE_BODY,

    /**
     * Whether to include client IP location.
     */
    IP,

    /**
     * Whether to include client browser information.
     */
    BROWSER,

    /**
     * Whether to include client operating system information.
     */
    OS,

    /**
     * Whether to include client information.
     */
    CLIENT;

    private static final Set<Include> DEFAULT_INCLUDES;

    static {
        // Request params, client IP location and client info by default; unmodifiable so the
        // shared set cannot be altered.
        DEFAULT_INCLUDES = Collections.unmodifiableSet(EnumSet.of(REQUEST_PARAM, IP, CLIENT));
    }

    /**
     * Default includes.
     *
     * @return default includes
     */
    public static Set<Include> defaultIncludes() {
        // Always the same shared instance; copy it before adding or removing entries.
        return DEFAULT_INCLUDES;
    }

}
