/*
 * A folder entry: a FileObject that also holds a list of child files and folders, and a
 * folderIndicator flag that the shown code only stores, compares and prints. The constructor and
 * copyOf put the children into a new list but keep the same child objects, so these copies are
 * shallow.
 */
package fr.braratec.octodroid.api.file;

import android.support.annotation.NonNull;

import fr.braratec.octodroid.tool.ListTool;

import java.util.ArrayList;
import java.util.List;

public class FolderDetails extends FileObject {

  @NonNull
  private ArrayList<FileObject> children;
  private boolean folderIndicator;

  public FolderDetails() {
    super();
    children = new ArrayList<>();
  }

  public FolderDetails(@NonNull String name, @NonNull List<FileObject> otherChildren) {
    super();
    this.setName(name);
    this.setChildren(new ArrayList<>(otherChildren));
  }

  @NonNull
  public ArrayList<FileObject> getChildren() {
    return children;
  }

  /**
   * Stores the given list without copying, unlike the constructor.
   */
  public void setChildren(ArrayList<FileObject> children) {
    this.children = children;
  }

  public boolean isFolderIndicator() {
    return folderIndicator;
  }

  public void setFolderIndicator(boolean folderIndicator) {
    this.folderIndicator = folderIndicator;
  }

  @Override
  public boolean equals(Object other)
  {
    if (!(other instanceof FolderDetails))    return false;
    FolderDetails otherFileDetails = (FolderDetails) other;
    // The list comparison is left to ListTool.isSameList, and the flag must match too.
    return super.equals(otherFileDetails)
        && ListTool.isSameList(children, otherFileDetails.getChildren())
        && otherFileDetails.isFolderIndicator() == this.folderIndicator;
  }


  @Override
  public String toString()
  {
    return super.toString() + " FolderDetails: { " + "children: " + children + " mIsFolderIndicator: " + folderIndicator + " }";
  }

  public static FolderDetails copyOf(@NonNull FolderDetails fd)
  {
    FolderDetails copyFolderDetails = new FolderDetails();

    copyFolderDetails.setName(fd.getName());
    copyFolderDetails.setOrigin(fd.getOrigin());
    // Copies getPath(), so on servers below version 1.3 the copy's path field receives the name.
    copyFolderDetails.setPath(fd.getPath());
    copyFolderDetails.setSize(fd.getSize());
    copyFolderDetails.setFolderIndicator(fd.isFolderIndicator());
    // A new list holding the same child objects, so a change to a child is seen by both folders.
    copyFolderDetails.setChildren(new ArrayList<>(fd.getChildren()));

    return copyFolderDetails;
  }
}
