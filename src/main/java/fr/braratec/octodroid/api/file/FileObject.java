/*
 * Base of files and folders, holding the name, path, origin ("sdcard" or "local" per the
 * constants) and size shared by both. The path a caller reads depends on the server version
 * reported by Versions. Equality uses name, origin and size only.
 */
package fr.braratec.octodroid.api.file;

import fr.braratec.octodroid.api.Memory.Versions;

public abstract class FileObject
{

  public static final String ORIGIN_SDCARD = "sdcard";
  public static final String ORIGIN_LOCAL  = "local";


  /* -- vars ------------------------------------------------------------- */

  private String name = "";
  private String path = "";
  private String origin = "";
  private float  size = 0;



  /* -- CONSTRUCTOR ------------------------------------------------------ */

  FileObject() {}


  /* GETTERS & SETTERS ---------------------------------------------------- */


  public String getName()             { return this.name; }
  public void setName(String name)    { this.name = name; }

  public String getPath()
  {
    // At version 1.3 or later the stored path is returned. Below it the name stands in for the
    // path, so a value given to setPath is not seen here.
    return Versions.atLeastVersion1_3() ? this.path : this.name;
  }

  public void setPath(String path)      { this.path = path; }

  public String getOrigin()             { return this.origin; }
  public void setOrigin(String origin)  { this.origin = origin; }

  public float getSize()                { return this.size; }
  public void setSize(float size)       { this.size = size; }


  /* --------------------------------------------------------------------- */


  @Override
  public boolean equals(Object other)
  {
    if (!(other instanceof FileObject))  return false;
    FileObject otherFileDetails = (FileObject) other;
    // Path is left out of the comparison.
    return this.name.equals(otherFileDetails.name)
        && this.origin.equals(otherFileDetails.origin)
        && this.size == otherFileDetails.size;
  }

  @Override
  public String toString()
  {
    // Prints the stored path field, not getPath().
    return "FileObject: { name: " + name + " path: " + path + ", origin: " + origin + ", size: " + size + " }";
  }
}
