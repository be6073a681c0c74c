/*
 * Renders ul, ol and li tags as indented plain text while HTML is parsed. depth counts the open
 * lists and sets how many tabs come before each marker. listStack keeps the list kinds with the
 * innermost at its head, and itemCounters keeps a running number for each depth. Only opening li
 * tags write output.
 */
package com.tibco.tibbr.android.controllers.helpers;

import android.text.Editable;
import android.text.Html;

import java.util.HashMap;
import java.util.LinkedList;

import org.xml.sax.XMLReader;

public final class NestedListTagHandler implements Html.TagHandler
{
    private enum ListType
    {
        UL, OL
    };

    int depth = 0; // determines indentation
    /**
     * push and peek both work on the head of the LinkedList, so peek always sees the innermost
     * open list.
     */
    private LinkedList<ListType> listStack = new LinkedList<ListType>();
    private HashMap<Integer, Integer> itemCounters = new HashMap<Integer, Integer>();

    @Override
    public void handleTag(boolean opening, String tag, Editable output, XMLReader xmlReader)
    {
        if (tag.equalsIgnoreCase("ul") || tag.equalsIgnoreCase("ol"))
        {
            if (opening)
            {
                if (tag.equalsIgnoreCase("ul"))
                {
                    listStack.push(ListType.UL);
                }
                else
                {
                    listStack.push(ListType.OL);
                }
                depth++;
            }
            else
            {
                if (!listStack.isEmpty())
                {
                    listStack.pop();
                    // Removed before depth is decremented, so the closed list's own counter is
                    // dropped and the next list at that depth starts again from 1.
                    itemCounters.remove(depth);
                }
                depth--;
                // Keeps depth at zero or above when a closing tag arrives without a matching
                // opening one.
                if (depth < 0)
                {
                    depth = 0;
                }
            }
        }
        else if (tag.equalsIgnoreCase("li") && opening && depth > 0)
        {
            int dummyLength = output.toString().length();

            // Each item starts on its own line: a newline is added unless the output already ends
            // with one, and always when the output is empty.
            if (dummyLength > 0)
            {
                String charAtDummyLength = output.toString();
                charAtDummyLength = String.valueOf(charAtDummyLength.charAt(dummyLength - 1));

                if (!charAtDummyLength.equals("\n"))
                {
                    output.append("\n");
                }
            }
            else
            {
                output.append("\n");
            }

            for (int i = 0; i < depth; i++)
            {
                output.append("\t");
            }

            if (ListType.UL == listStack.peek())
            {
                output.append("\u2022");
            }
            else
            {
                Integer itemNumber = itemCounters.get(depth);
                if (itemNumber == null)
                {
                    itemNumber = 1;
                    itemCounters.put(depth, itemNumber);
                }
                else
                {
                    itemNumber++;
                    itemCounters.put(depth, itemNumber);
                }
                String item = String.valueOf(itemNumber);
                // Single-digit numbers get a leading space so markers line up: 3 becomes " 3." and
                // 12 stays "12.", each followed by a tab.
                if (itemNumber < 10)
                {
                    item = " " + item;
                }
                output.append(item + ".");
            }

            output.append("\t");
        }
    }
}
