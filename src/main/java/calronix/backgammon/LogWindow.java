package calronix.backgammon;

import java.awt.Button;
import java.awt.Event;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Panel;
import java.awt.TextArea;

/**
 * Text log of one game. pendingMoves counts moves written since the last roll line. ellipsisShown
 * means a move list was broken off by ", ..." and the next move resumes with "... ". doubleOffered
 * means a double offer already closed the previous turn.
 */
public class LogWindow extends Frame
{
    public TextArea logArea;
    public Button clearButton;
    public Button closeButton;
    public BackgammonBoard board;
    public Backgammon owner;

    public String newline = System.getProperty("line.separator");
    public String separator = ", ";
    public String moveEnd = "." + newline + newline;
    public String gammonSuffixes[] = {
        "", " (Gammon)", " (Backgammon)"
    };

    public String playerNames[] = new String[2];
    public String playerLabels[] = new String[2];
    public int pendingMoves = 0;
    public boolean ellipsisShown = false;
    public boolean doubleOffered = false;

    public void logOpeningRoll(int i, int j)
    {
        appendLog(owner.getText("log.start") + newline);
        appendLog(owner.getText("log.W") + " " + owner.getText("log.rolls") + " " + i + ", " + owner.getText("log.b") + " " + owner.getText("log.rolls") + " " + j + "." + newline + newline);
        // Equal rolls name B as first.
        appendLog(owner.getText(i > j ? "log.W" : "log.B") + " " + owner.getText("log.first") + newline);
        pendingMoves = 0;
    }

    public void logRolls(int i, int j, int k)
    {
        // With no moves pending, the opponent of i is logged as unable to move (player 1 for i =
        // 0), unless a double offer was logged since the last roll.
        if(pendingMoves > 0)
            appendLog(moveEnd);
        else
        if(!doubleOffered)
            logCantMove(i != 0 ? 0 : 1);
        appendLog(playerLabels[i] + " " + owner.getText("log.rolls") + " " + j + " " + owner.getText("log.and") + " " + k + "." + newline);
        pendingMoves = 0;
        doubleOffered = false;
        ellipsisShown = false;
    }

    public void logMove(int i, int j, int k, boolean flag)
    {
        if(ellipsisShown)
        {
            appendLog("... ");
            ellipsisShown = false;
        }
        if(pendingMoves == 0)
            logMovesStart(i);
        else
            appendLog(separator);
        // Points are stored 0-based and shown 1-based, with bar and home as words and "x" for a
        // hit. From 12 to 7 without a hit reads "13-8".
        appendLog((j != board.barPoint(i) ? "" + (j + 1) : owner.getText("log.bar")) + (flag ? "x" : "-") + (k != board.homePoint(i) ? "" + (k + 1) : owner.getText("log.out")));
        pendingMoves++;
    }

    public void logCantMove(int i)
    {
        appendLog(playerLabels[i] + " " + owner.getText("log.cant") + newline + newline);
    }

    public void logMovesStart(int i)
    {
        appendLog(playerLabels[i] + " " + owner.getText("log.moves") + " ");
    }

    public void logResignOffer(int i, int j)
    {
        // A resign offer in the middle of a move list closes it with ", ..." only once.
        if(!ellipsisShown && pendingMoves > 0)
        {
            appendLog(", ..." + newline);
            ellipsisShown = true;
        }
        appendLog(playerLabels[i] + " " + owner.getText("log.resign.ask") + " " + owner.getText("offerwin." + j) + newline);
    }

    public void logResignAnswer(int i, int j)
    {
        appendLog(playerLabels[i] + " " + owner.getText("log.resign.answer." + j) + newline);
    }

    public void logDoubleOffer(int i)
    {
        // Pending moves are closed; otherwise the opponent of i is logged as unable to move.
        if(pendingMoves > 0)
            appendLog(moveEnd);
        else
            logCantMove(i != 0 ? 0 : 1);
        appendLog(playerLabels[i] + " " + owner.getText("log.double.ask") + newline);
        doubleOffered = true;
        pendingMoves = 0;
        ellipsisShown = false;
    }

    public void logDoubleAnswer(int i, int j)
    {
        appendLog(playerLabels[i] + " " + owner.getText("log.double.answer." + j) + newline);
    }

    public void logWin(int i, int j, int k, int l, int i1)
    {
        if(pendingMoves > 0 && !ellipsisShown)
            appendLog(moveEnd);
        else
            appendLog(newline);
        ellipsisShown = false;
        appendLog(playerLabels[i] + " " + owner.getText("log.win1") + " ");
        int j1 = j;
        // k < 0 means no cube multiplier. j selects the suffix and must be 1 to 3. For j = 2 and k
        // = 2 the line reads "4 * 2 = 8 (Gammon) points".
        if(k >= 0)
        {
            j1 = j * board.power(2, k);
            appendLog(board.power(2, k) + " * " + j + " = ");
        }
        appendLog(j1 + gammonSuffixes[j - 1] + " " + owner.getText(j1 > 1 ? "points" : "point") + owner.getText("log.win2") + newline + owner.getText("score") + " (" + owner.getText("log.W") + ":" + owner.getText("log.B") + ") = " + l + ":" + i1 + "." + newline + owner.getText("log.sep") + newline + newline);
    }

    public void appendLog(String s)
    {
        logArea.appendText(s);
    }

    public boolean handleEvent(Event event)
    {
        // 201 closes through the board so it tracks log visibility; 1001 is Event.ACTION_EVENT.
        if(event.id == 201)
        {
            board.setLogVisible(false);
            return true;
        } else
        if(event.id == 1001)
        {
            if(!(event.target instanceof Button))
                return false;
            if(event.target == clearButton)
            {
                // Selecting all and replacing the selection with "" empties the area.
                logArea.selectAll();
                logArea.replaceRange("", logArea.getSelectionStart(), logArea.getSelectionEnd());
            } else
            if(event.target == closeButton)
            {
                hide();
                board.setLogVisible(false);
            }
            return true;
        }
        return false;
    }

    public LogWindow(BackgammonBoard backgammonboard, Backgammon backgammon)
    {
        board = backgammonboard;
        owner = backgammon;
        playerNames[0] = backgammon.getText("log.w");
        playerNames[1] = backgammon.getText("log.b");
        playerLabels[0] = backgammon.getText("log.W");
        playerLabels[1] = backgammon.getText("log.B");
        setTitle("Backgammon LogWindow");
        setFont(new Font(Font.SANS_SERIF, Font.PLAIN, 12));
        Panel panel = new Panel();
        clearButton = new Button(backgammon.getText("clear"));
        closeButton = new Button(backgammon.getText("close"));
        panel.add(clearButton);
        panel.add(closeButton);
        add("South", panel);
        logArea = new TextArea(20, 36);
        logArea.setEditable(false);
        add("Center", logArea);
        pack();
    }
}
