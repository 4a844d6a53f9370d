// Stands in for the API Gateway client's ApiClientException (aws-android-sdk-apigateway-core, not served).
package com.amazonaws.mobileconnectors.apigateway;

import com.amazonaws.AmazonServiceException;

/**
 * Thrown by a built client for a non-2xx reply (getStatusCode() is the HTTP status) and for I/O
 * errors (status 0).
 */
public class ApiClientException extends AmazonServiceException {

    public ApiClientException(String message) {
        super(message);
    }

    public ApiClientException(String message, Exception cause) {
        super(message, cause);
    }
}
