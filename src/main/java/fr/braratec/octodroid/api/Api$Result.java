/*
 * An immutable outcome returned by the Api send helpers. On success extraMessage holds the reply
 * body; otherwise it holds "HTTP <code>" with the body, or the exception message.
 */
package fr.braratec.octodroid.api;

/**
 * Outcome of a request sent to the server: success (2xx) and an extra message (the reply body or
 * the error text).
 */
public class Api$Result
{
    public final boolean success;
    public final String  extraMessage;

    public Api$Result(boolean success, String extraMessage)
    {
        this.success      = success;
        this.extraMessage = extraMessage;
    }

    @Override
    public String toString()
    {
        return "Result{success=" + success + ", extraMessage=" + extraMessage + "}";
    }
}
