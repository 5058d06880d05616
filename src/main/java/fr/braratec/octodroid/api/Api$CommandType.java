/*
 * Request methods. Api.newCall treats any value other than GET, PUT and DELETE as POST.
 */
package fr.braratec.octodroid.api;

/**
 * HTTP methods of the requests sent to the server.
 */
public enum Api$CommandType
{
    GET, POST, PUT, DELETE
}
