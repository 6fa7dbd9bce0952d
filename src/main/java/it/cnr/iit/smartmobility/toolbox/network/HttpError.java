package it.cnr.iit.smartmobility.toolbox.network;

/**
 * Enumeration of Http error codes
 */
public enum HttpError {
    BAD_REQUEST(400),
    FORBIDDEN(403),
    INTERNAL_SERVER_ERROR(500),
    NOT_FOUND(404),
    UNAUTHORIZED(401),
    UNSUPPORTED_MEDIA_TYPE(415),
    NETWORK_UNAVAILABLE(1),
    UNKNOWN(666);

    private int errorCode;

    HttpError(int errorCode) {
        this.errorCode = errorCode;
    }

    /**
     * Returns the HttpError related to the provided httpErrorCode
     *
     * @param httpErrorCode the http error code
     * @return the HttpError related to the httpErrorCode,
     * <code>HttpError.UNKNOWN</code> if the errorCode is unknown
     */
    public static HttpError getError(int httpErrorCode) {
        HttpError error = UNKNOWN;
        switch (httpErrorCode) {
            case 400:
                error = HttpError.BAD_REQUEST;
                break;
            case 401:
                error = HttpError.UNAUTHORIZED;
                break;
            case 403:
                error = HttpError.FORBIDDEN;
                break;
            case 404:
                error = HttpError.NOT_FOUND;
                break;
            case 500:
                error = HttpError.INTERNAL_SERVER_ERROR;
                break;
            case 415:
                error = HttpError.UNSUPPORTED_MEDIA_TYPE;
                break;
        }
        return error;
    }
}
