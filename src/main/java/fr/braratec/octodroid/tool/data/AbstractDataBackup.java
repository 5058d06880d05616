package fr.braratec.octodroid.tool.data;

/**
 * Marks a place the app's data is backed up to. Each implementation offers static backup and
 * restore entry points.
 */
public interface AbstractDataBackup
{
}
