/* Stand-in for the cloud speech SDK's cancellation error codes (see SpeechRecognizer). */
package com.microsoft.cognitiveservices.speech;

public enum CancellationErrorCode {
    NoError, AuthenticationFailure, BadRequest, TooManyRequests, Forbidden, ConnectionFailure,
    ServiceTimeout, ServiceError, ServiceUnavailable, RuntimeError
}
