package com.assaabloy.mobilekeys.common.annotation;

import java.lang.annotation.Documented;

/**
 * Marks an API that may change without notice.
 */
@Documented
public @interface Experimental {
}
