/*
 * Failure kinds. Api.errorOf maps 401 to missing key or unauthorized, 403 to invalid key, and
 * other non-2xx codes to HTTP_ERROR.
 */
package fr.braratec.octodroid.api;

/**
 * Kinds of failure of a request.
 */
public enum Api$HttpError
{
    HTTP_NO_ERROR,
    HTTP_MISSING_API_KEY,
    HTTP_INVALID_API_KEY,
    HTTP_UNAUTHORIZED,
    HTTP_ERROR,
    HTTP_CONNECTIVITY_ERROR,
    HTTP_PARSING_ERROR,
    HTTP_ERROR_UNKNOWN
}
