/*
 * Builds one of four form layouts, chosen by which phrase the title contains: a street name
 * search, a point name search, a settings page with display toggles and color editing, or a
 * waypoint action list. In the two search modes, each edit of the text field scans a name resource
 * record by record and lists up to ten matches. The coordinates of those matches go into the
 * canvas arrays at the same index as their list entries. In settings mode, picking a color entry
 * refreshes the hex text field. Waypoint mode ignores item changes.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.TextField;

public class MenuForm extends Form implements ItemStateListener
{
    TextField labelField;
    ChoiceGroup choices;
    ChoiceGroup settingsGroup;
    /**
     * 1 is street search, 2 is point search, 3 is settings and 4 is waypoint actions;
     * itemStateChanged branches on this value.
     */
    byte mode;
    /**
     * Number of records each search reads from the name resource.
     */
    private int count;
    private MapCanvas canvas;
    /**
     * While false, every search opens the name resource again and reads it from its start.
     */
    private boolean opened = false;
    private DataInputStream reader;

    public MenuForm(String s, int count, final MapCanvas canvas)
    {
        super(s);

        this.canvas = canvas;
        this.count = count;

        // The title is matched by substring and in this order, so any title without these three
        // phrases falls through to waypoint mode.
        if (s.indexOf("Search Street") > -1)
        {
            mode = 1;
            labelField = new TextField("Label", "", 30, TextField.ANY);
            choices = new ChoiceGroup("", Choice.EXCLUSIVE);
            this.append(labelField);
            this.append(choices);

        }
        else if (s.indexOf("Search Point") > -1)
        {
            mode = 2;
            labelField = new TextField("Label", "", 30, TextField.ANY);
            choices = new ChoiceGroup("", Choice.EXCLUSIVE);
            this.append(labelField);
            this.append(choices);

        }
        else if (s.indexOf("Settings") > -1)
        {
            mode = 3;
            settingsGroup = new ChoiceGroup("", ChoiceGroup.MULTIPLE);
            settingsGroup.append("Show Point Label", null);
            // Each checkbox starts from one canvas flag, and its index 0 to 4 ties the row to that
            // flag.
            settingsGroup.setSelectedIndex(0, canvas.showLabels);
            settingsGroup.append("Show Street Label", null);
            settingsGroup.setSelectedIndex(1, canvas.showStreetNames);
            settingsGroup.append("Show Nearest Object Label", null);
            settingsGroup.setSelectedIndex(2, canvas.showNearestLabel);
            settingsGroup.append("Show Polygon", null);
            settingsGroup.setSelectedIndex(3, canvas.showAreas);
            settingsGroup.append("Lock Pointer", null);
            settingsGroup.setSelectedIndex(4, canvas.centered);

            this.append(settingsGroup);
            this.append("Color Scheme:");
            choices = new ChoiceGroup("Change ", Choice.POPUP);
            choices.append("Background color", null);
            choices.append("Park color", null);
            choices.append("Water color", null);
            choices.append("Small street color", null);
            choices.append("Large street color", null);
            choices.append("Highway color", null);
            choices.append("Railway color", null);
            choices.append("Street label color", null);
            choices.append("Point label color", null);
            choices.append("Pointer color", null);
            choices.append("All to default", null);
            // Entries 0 to 9 index canvas.colors, and entry 10 is the reset option, so colorScheme
            // selects the matching row.
            choices.setSelectedIndex(canvas.colorScheme, true);

            // The reset entry has no single color, so the field starts empty; otherwise a color
            // such as 0xFF8800 is shown as "FF8800", within the six-character limit.
            if (canvas.colorScheme == 10)
            {
                labelField = new TextField("to color (RGB) ", "", 6, TextField.ANY);
            }
            else
            {
                labelField = new TextField("to color (RGB) ", Integer.toHexString(canvas.colors[canvas.colorScheme]).toUpperCase(), 6, TextField.ANY);
            }
            labelField.setInitialInputMode("MIDP_UPPERCASE_LATIN");
            this.append(choices);
            this.append(labelField);
            // Reads the first UTF string of city.map and appends it reversed; any failure is
            // swallowed and that text is simply left out.
            DataInputStream di = new DataInputStream(this.getClass().getResourceAsStream("city.map"));
            try
            {
                StringBuffer sb = new StringBuffer();
                sb.append(di.readUTF()).reverse();
                this.append(sb.toString());
                di.close();
            }
            catch (Exception e)
            {
            }
            // Memory figures use integer division by 1024, so 2097152 bytes shows as 2048.
            this.append(new StringBuffer().append("\nTotal memory (KB): ").append(Long.toString(Runtime.getRuntime().totalMemory() / 1024)).append("\nFree memory (KB): ").append(Long.toString(Runtime.getRuntime().freeMemory() / 1024)).toString());
        }
        else
        {
            mode = 4;
            this.append("Select action below:");
            choices = new ChoiceGroup("", Choice.EXCLUSIVE);

            // A value of -1 marks an unset waypoint, and "Go to" entries are offered only for set
            // ones, so index 2 means Start or End depending on which waypoint exists.
            if ((canvas.startX == -1) && (canvas.endX == -1))
            {
                choices.append("Set Waypoint Start", null);
                choices.append("Set Waypoint End", null);

            }
            else if ((canvas.startX == -1) && (canvas.endX != -1))
            {
                choices.append("Set Waypoint Start", null);
                choices.append("Set Waypoint End", null);
                choices.append("Go to Waypoint End", null);
            }
            else if ((canvas.startX != -1) && (canvas.endX == -1))
            {
                choices.append("Set Waypoint Start", null);
                choices.append("Set Waypoint End", null);
                choices.append("Go to Waypoint Start", null);

            }
            else
            {
                choices.append("Set Waypoint Start", null);
                choices.append("Set Waypoint End", null);
                choices.append("Go to Waypoint Start", null);
                choices.append("Go to Waypoint End", null);
            }
            this.append(choices);
        }
        setItemStateListener(this);
    }

    public void itemStateChanged(Item item)
    {

        int i = 0;
        if (mode == 4)
        {
            return;

        }
        else if (mode == 3)
        { // settings
            // Toggling checkboxes does nothing here; only the color popup updates the hex field.
            if (item == choices)
            {
                if (choices.getSelectedIndex() == 10)
                {
                    labelField.setString("");
                }
                else
                {
                    labelField.setString(Integer.toHexString(canvas.colors[choices.getSelectedIndex()]).toUpperCase());
                }
            }
            return;

        }
        else if ((item == labelField) && (labelField.getString().length() > 0))
        {
            // display matching items
            choices.deleteAll();
            // Matching ignores case because both the query and each name are uppercased, and a hit
            // can occur anywhere inside the name.
            String s = labelField.getString().toUpperCase();
            if (!opened)
            {
                if (mode == 1)
                {
                    reader = new DataInputStream(this.getClass().getResourceAsStream("name.l"));

                }
                else
                {
                    reader = new DataInputStream(this.getClass().getResourceAsStream("name.p"));

                }
            }
            try
            {
                // Each record is a UTF name, an extra byte in point mode, then two shorts for x
                // and y; a non-match skips those 4 bytes so the next read starts on a name.
                for (i=0; i<count; i++)
                {
                    String st = reader.readUTF().toUpperCase();
                    if (mode == 2)
                    {
                        reader.readByte();
                    }
                    if (st.indexOf(s) > -1)
                    {
                        choices.append(st, null);
                        // The coordinates go at the index of the list entry just added, so a
                        // selected list index picks its pair in pointsX and pointsY.
                        canvas.pointsX[choices.size() - 1] = reader.readShort();
                        canvas.pointsY[choices.size() - 1] = reader.readShort();
                        // The search stops at ten matches, so at most ten slots of the canvas
                        // arrays are written.
                        if (choices.size() == 10)
                        {
                            break;
                        }
                    }
                    else
                    {
                        reader.skipBytes(4);
                    }
                }
                // An exception such as reaching the end of the stream ends the scan, and the
                // matches found so far stay in the list.
                reader.close();
            }
            catch (Exception e)
            {
            }

        }
        else if (item == choices)
        {
            // Picking a match copies its name into the text field, cut to 30 characters to fit the
            // field's maximum size.
            if (choices.getString(choices.getSelectedIndex()).length() > 30)
            {
                labelField.setString(choices.getString(choices.getSelectedIndex()).substring(0, 30));
            }
            else
            {
                labelField.setString(choices.getString(choices.getSelectedIndex()));
            }
        }
    }
}
