// Stands in for the API Gateway client's @Operation annotation (aws-android-sdk-apigateway-core, not served).
package com.amazonaws.mobileconnectors.apigateway.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * HTTP method and path of an API method; "{name}" in the path is filled from the path parameter of
 * that name.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Operation {
    String method() default "GET";

    String path() default "/";
}
