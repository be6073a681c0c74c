/*
 * Renders ul, ol and li tags as plain text while HTML is parsed. Unordered items get a tab and a
 * bullet; ordered items get a tab and a running number. The current list type and counter live in
 * fields. Opening a list pushes them onto two parallel stacks, and closing a list pops them back,
 * so an outer list resumes its numbering after a nested list ends.
 */
package com.tibco.tibbr.android.controllers.helpers;

import android.text.Editable;
import android.text.Html;

import org.xml.sax.XMLReader;

import java.util.Stack;

public final class ListItemTagHandler implements Html.TagHandler
{
    /**
     * Flipped on every li call, because the handler gets both the opening and the closing tag and
     * does not check which one it has; only calls made while the flag is true write a marker.
     */
    boolean skipNext = true;
    String listType = null;
    int orderedIndex = 1;
    private final Stack<String> parentTypes = new Stack<String>();
    private final Stack<Integer> parentIndexes = new Stack<Integer>();

    /**
     * An entry pushed while no list was open is null; popping it leaves listType and orderedIndex
     * as they are.
     */
    private void updateList(boolean opening, String type)
    {
        if (opening)
        {
            parentTypes.push(listType);
            parentIndexes.push(orderedIndex);
            listType = type;
            orderedIndex = 1;
        }
        else if (!parentTypes.isEmpty())
        {
            String parentType = parentTypes.pop();
            int parentIndex = parentIndexes.pop();
            if (parentType != null)
            {
                listType = parentType;
                orderedIndex = parentIndex;
            }
        }
    }

    @Override
    public void handleTag(boolean opening, String tag, Editable output, XMLReader xmlReader)
    {
        if (tag.equals("ul"))
        {
            updateList(opening, "ul");
        }
        else if (tag.equals("ol"))
        {
            updateList(opening, "ol");
        }
        if (tag.equals("li"))
        {
            char lastChar = 0;
            // lastChar stays 0 when the output is empty, so that marker gets a leading newline.
            if (output.length() > 0)
            {
                lastChar = output.charAt(output.length() - 1);
            }
            if (listType.equals("ul"))
            {
                if (skipNext)
                {
                    if (lastChar == '\n')
                    {
                        output.append("\t\u2022  ");
                    }
                    else
                    {
                        output.append("\n\t\u2022  ");
                    }
                    skipNext = false;
                }
                else
                {
                    skipNext = true;
                }
            }
            else
            {
                if (skipNext)
                {
                    if (lastChar == '\n')
                    {
                        output.append("\t" + orderedIndex + ". ");
                    }
                    else
                    {
                        output.append("\n\t" + orderedIndex + ". ");
                    }
                    skipNext = false;
                    // Advanced after writing, so items read 1., 2., 3.; a third item following
                    // text that ends mid-line appends "\n\t3. ".
                    orderedIndex++;
                }
                else
                {
                    skipNext = true;
                }
            }
        }
    }
}
