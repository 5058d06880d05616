/*
 * Links a grid item view back to its item through a single public field.
 */
package fr.braratec.octodroid.ui.dragndrop;

/**
 * View holder kept in the tag of each grid item view.
 *
 * @param <ITEM> Type of the item shown by the view.
 */
public class DragAndDropHolder<ITEM extends DragAndDropItem> {

    public ITEM item;
}
