/*
 * Two static helpers: an element-by-element equality test for file lists and an in-place move of
 * one list item.
 */
package fr.braratec.octodroid.tool;

import fr.braratec.octodroid.api.file.FileObject;

import java.util.List;

/**
 * List helpers.
 */
public final class ListTool
{
    private ListTool()
    {
    }

    /**
     * @return true when both lists hold equal files in the same order (null equals null).
     */
    public static boolean isSameList(List<? extends FileObject> a, List<? extends FileObject> b)
    {
        if (a == null || b == null)
            return a == b;
        if (a.size() != b.size())
            return false;
        for (int i = 0; i < a.size(); i++)
        {
            final FileObject x = a.get(i);
            final FileObject y = b.get(i);
            // Elements are compared with FileObject.equals, so the result depends on how that
            // class defines equality. A null element matches only null.
            if (x == null ? y != null : !x.equals(y))
                return false;
        }
        return true;
    }

    /**
     * Moves the item at from to position to; the items between shift by one.
     */
    public static <T> void moveItem(List<T> list, int from, int to)
    {
        if (from == to || from < 0 || to < 0 || from >= list.size() || to >= list.size())
            return;
        // For [a, b, c, d] with from 1 and to 3, removing b gives [a, c, d] and inserting at 3
        // gives [a, c, d, b]. Equal or out-of-range indices leave the list unchanged.
        list.add(to, list.remove(from));
    }
}
