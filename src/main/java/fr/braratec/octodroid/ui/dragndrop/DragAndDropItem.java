/*
 * Pairs a display name with a grid position, which setPosition updates; subclasses can also change
 * the position directly.
 */
package fr.braratec.octodroid.ui.dragndrop;

/**
 * Base item of a grid that can be reordered by drag and drop.
 */
public class DragAndDropItem {

    public String name;

    protected int position;

    public DragAndDropItem(String pName, int pPosition) {
        name = pName;
        position = pPosition;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int pPosition) {
        position = pPosition;
    }
}
