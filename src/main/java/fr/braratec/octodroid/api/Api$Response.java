/*
 * A mutable holder that Api.getRequest fills. Its defaults stand for a request that has not
 * completed: unknown error, empty texts and code 0.
 */
package fr.braratec.octodroid.api;

/**
 * Reply of a GET request: the error kind, the body, and an extra message on failure.
 */
public class Api$Response
{
    public Api$HttpError error        = Api$HttpError.HTTP_ERROR_UNKNOWN;
    public String        body         = "";
    public String        extraMessage = "";
    /** HTTP status, 0 when no reply came. */
    public int           code         = 0;

    public Api$Response()
    {
    }
}
