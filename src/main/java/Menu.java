import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

/**
 * High-score screen. It shows the owner's table of five scores (scoreNames and scoreValues, best
 * first) and, after insertScore, takes the name of the new entry, typed phone style on the digit
 * keys. It draws through the owner's helpers and is the only writer of record store "B".
 */
public final class Menu extends Canvas {

    public int titleHeight;
    public int listY;
    public int topRow;
    public int selectedRow;
    public int hintX;
    public int hintY;
    public int hintWidth;
    public int backgroundColor;

    private String title;
    private StackItCanvas owner;
    private Font font;
    private int leftKey;
    private int rightKey;
    private int step;
    private int areaX;
    private int areaY;
    private int areaWidth;
    private int listHeight;
    private int rowHeight;

    // name entry: the name typed so far, and the digit key that typed its last character
    private boolean entering = false;
    private StringBuffer name = new StringBuffer();
    private int lastKey = -1;
    private int charIndex = 0;
    private long lastKeyTime = 0L;

    public Menu(String title, StackItCanvas owner, Font font, int leftKey, int rightKey, int step, int x, int y, int width, int height) {
        setFullScreenMode(true);
        this.title = title;
        this.owner = owner;
        this.font = font;
        this.leftKey = leftKey;
        this.rightKey = rightKey;
        this.step = step;
        areaX = x;
        areaY = y;
        areaWidth = width;
        listHeight = height;
        // A row is one font line plus the owner's padding, and the title band is one row high.
        rowHeight = font.getHeight() + owner.getMenuPadding();
        titleHeight = rowHeight;
    }

    public void setListY(int y) {
        listY = y;
    }

    public void setListHeight(int height) {
        listHeight = height;
    }

    public void show() {
        repaint();
    }

    /**
     * True when the score beats the lowest entry, or the table has fewer than five.
     */
    public boolean isHighScore(int score) {
        Vector values = owner.scoreValues;
        // The size check comes first, so lastElement is never reached on an empty table. A score
        // equal to the lowest entry does not count.
        return values.size() < 5 || score > ((Integer) values.lastElement()).intValue();
    }

    /**
     * Puts an entry with an empty name at its rank, drops the sixth and starts name entry on it.
     */
    public void insertScore(int score) {
        Vector values = owner.scoreValues;
        int row = 0;
        // The loop passes equal scores, so a new entry goes below older entries with the same
        // value. For example, with 500, 300, 300 a new 300 lands at row 3.
        while (row < values.size() && ((Integer) values.elementAt(row)).intValue() >= score) {
            row++;
        }
        values.insertElementAt(new Integer(score), row);
        owner.scoreNames.insertElementAt("", row);
        // Names and values are inserted and removed together, so index i of each always belongs to
        // the same entry.
        if (values.size() > 5) {
            values.removeElementAt(5);
            owner.scoreNames.removeElementAt(5);
        }
        selectRow(row);
        name.setLength(0);
        lastKey = -1;
        entering = true;
    }

    // selects a row and scrolls topRow so that it stays in the list area
    private void selectRow(int row) {
        // At least one row, so a list area lower than a row still scrolls. For example, with room
        // for 3 rows, selecting row 4 from topRow 0 sets topRow to 4 - 3 + 1 = 2.
        int rows = Math.max(listHeight / rowHeight, 1);
        selectedRow = row;
        if (row < topRow) {
            topRow = row;
        }
        if (row >= topRow + rows) {
            topRow = row - rows + 1;
        }
    }

    /**
     * A digit key adds its first character; the same key again within a second replaces that
     * character with the next one of the key.
     */
    private void typeKey(int key) {
        String chars = owner.getMenuLabel(key);
        long now = System.currentTimeMillis();
        // A different key or a gap of a second or more starts a new character. The name holds at
        // most 8, but cycling the last character still works at 8.
        if (key != lastKey || now - lastKeyTime >= 1000) {
            if (name.length() == 8) {
                return;
            }
            charIndex = 0;
            name.append(' ');
        } else {
            charIndex = (charIndex + 1) % chars.length();
        }
        name.setCharAt(name.length() - 1, chars.charAt(charIndex));
        lastKey = key;
        lastKeyTime = now;
    }

    // store "B" is written anew: one record per entry, a UTF name then an int score
    private void saveScores() {
        try {
            // Deleting first means record ids restart at 1 in table order, so record i + 1 holds
            // entry i. The error for a missing store is ignored.
            RecordStore.deleteRecordStore("B");
        } catch (Exception e) {
        }
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore("B", true);
            for (int i = 0; i < owner.scoreValues.size(); i++) {
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                DataOutputStream dos = new DataOutputStream(bos);
                dos.writeUTF((String) owner.scoreNames.elementAt(i));
                dos.writeInt(((Integer) owner.scoreValues.elementAt(i)).intValue());
                byte[] data = bos.toByteArray();
                rs.addRecord(data, 0, data.length);
            }
        } catch (Exception e) {
        } finally {
            if (rs != null) {
                try {
                    rs.closeRecordStore();
                } catch (Exception e) {
                }
            }
        }
    }

    protected void keyPressed(int code) {
        // soft keys are not mapped to game actions
        int action = (code == leftKey || code == rightKey) ? 0 : getGameAction(code);
        // During name entry only the digit keys and the two soft keys count. Arrows and fire are
        // ignored.
        if (entering) {
            if (code >= KEY_NUM0 && code <= KEY_NUM9) {
                typeKey(code - KEY_NUM0);
            } else if (code == leftKey) {
                if (name.length() > 0) {
                    name.setLength(name.length() - 1);
                }
                // Without this reset, the next press of the same digit would cycle the deleted
                // character instead of starting a new one.
                lastKey = -1;
            } else if (code == rightKey && name.length() > 0) {
                owner.scoreNames.setElementAt(name.toString(), selectedRow);
                saveScores();
                entering = false;
            }
        } else if (code == leftKey || action == FIRE) {
            owner.returnToMenu();
            // No repaint, since the owner takes over the screen.
            return;
        } else if (action == UP) {
            selectRow(Math.max(selectedRow - step, 0));
        } else if (action == DOWN) {
            selectRow(Math.min(selectedRow + step, owner.scoreValues.size() - 1));
        }
        repaint();
    }

    protected void paint(Graphics g) {
        int pad = owner.getMenuPadding();
        g.setFont(font);
        owner.drawMenuFrame(g);
        g.setColor(backgroundColor);
        g.fillRect(areaX, areaY, areaWidth, titleHeight);
        g.setColor(0);
        g.drawString(title, areaX + (areaWidth - font.stringWidth(title)) / 2, areaY + 2, Graphics.LEFT | Graphics.TOP);

        // rows "rank. name  score" from topRow, as many as the list area holds
        for (int i = topRow; i < owner.scoreValues.size() && (i - topRow + 1) * rowHeight <= listHeight; i++) {
            int y = areaY + listY + (i - topRow) * rowHeight;
            if (i == selectedRow) {
                owner.drawPanelBox(g, areaX + pad, y, areaWidth - 2 * pad, rowHeight);
            }
            // While the name is being typed, the selected row shows the buffer rather than the
            // empty stored name.
            String entry = (entering && i == selectedRow) ? name.toString() : (String) owner.scoreNames.elementAt(i);
            String score = owner.scoreValues.elementAt(i).toString();
            g.setColor(0);
            g.drawString((i + 1) + ". " + entry, areaX + 2 * pad, y + 2, Graphics.LEFT | Graphics.TOP);
            g.drawString(score, areaX + areaWidth - 2 * pad - font.stringWidth(score), y + 2, Graphics.LEFT | Graphics.TOP);
        }

        // Labels 0 to 9 are the digit keys' characters. Label 10 is the soft key outside entry,
        // and 12 and 11 are the left and right soft keys during entry.
        if (!entering) {
            owner.drawLeftButton(g, owner.getMenuLabel(10));
            return;
        }
        // the ten digit keys in two rows of five, the last one pressed focused
        int w = hintWidth / 5;
        for (int key = 0; key < 10; key++) {
            int x = hintX + (key % 5) * w;
            int y = hintY + (key / 5) * rowHeight;
            String chars = owner.getMenuLabel(key);
            // The focus follows lastKey, so no key is focused after a delete.
            owner.drawButton(g, x, y, w, rowHeight, true, key == lastKey);
            g.setColor(0);
            g.drawString(chars, x + (w - font.stringWidth(chars)) / 2, y + 2, Graphics.LEFT | Graphics.TOP);
        }
        owner.drawLeftButton(g, owner.getMenuLabel(12));
        owner.drawRightButton(g, owner.getMenuLabel(11));
    }
}
