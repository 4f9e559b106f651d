/*
 * Keeps a readable game record in a text window, with one line per turn that lists the rolled dice
 * and the moves made. The board calls the log methods in game order, and three fields carry state
 * between calls. pendingMoves counts moves on the open line, ellipsisShown marks a line broken off
 * by a resign offer, and doubleOffered suppresses the cannot-move note after a double offer.
 * Labels come from the owner's getText, which yields "<key>" for a missing key.
 */
package calronix.backgammon;

import java.awt.Button;
import java.awt.Event;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Panel;
import java.awt.TextArea;

public class LogWindow extends Frame
{
    public TextArea logArea;
    public Button clearButton;
    public Button closeButton;
    public BackgammonBoard board;
    public Backgammon owner;

    /**
     * moveEnd closes a turn's move line with a full stop and a blank line.
     */
    public String newline = System.getProperty("line.separator");
    public String separator = ", ";
    public String moveEnd = "." + newline + newline;
    /**
     * Indexed by win multiplier - 1.
     */
    public String gammonSuffixes[] = {
        "", " (Gammon)", " (Backgammon)"
    };

    public String playerNames[] = new String[2];
    public String playerLabels[] = new String[2];
    public int pendingMoves = 0;
    public boolean ellipsisShown = false;
    public boolean doubleOffered = false;

    public void logOpeningRoll(int whiteRoll, int blackRoll)
    {
        appendLog(owner.getText("log.start") + newline);
        appendLog(owner.getText("log.W") + " " + owner.getText("log.rolls") + " " + whiteRoll + ", " + owner.getText("log.b") + " " + owner.getText("log.rolls") + " " + blackRoll + "." + newline + newline);
        // A tie in the opening roll names the log.B player as first.
        appendLog(owner.getText(whiteRoll > blackRoll ? "log.W" : "log.B") + " " + owner.getText("log.first") + newline);
        pendingMoves = 0;
    }

    public void logRolls(int player, int die1, int die2)
    {
        // With no moves pending, the opponent of player is logged as unable to move (player 1 for
        // player 0), unless a double offer was logged since the last roll.
        if(pendingMoves > 0)
            appendLog(moveEnd);
        else
        if(!doubleOffered)
            logCantMove(player != 0 ? 0 : 1);
        appendLog(playerLabels[player] + " " + owner.getText("log.rolls") + " " + die1 + " " + owner.getText("log.and") + " " + die2 + "." + newline);
        pendingMoves = 0;
        doubleOffered = false;
        ellipsisShown = false;
    }

    public void logMove(int player, int from, int to, boolean hit)
    {
        // Resumes a line that logResignOffer broke off with ", ...".
        if(ellipsisShown)
        {
            appendLog("... ");
            ellipsisShown = false;
        }
        // The first move of a turn writes the player header; later ones are separated by ", ".
        if(pendingMoves == 0)
            logMovesStart(player);
        else
            appendLog(separator);
        // Points are shown 1-based, the bar and home as text, and 'x' marks a hit: from 12 to 7
        // with a hit prints "13x8".
        appendLog((from != board.barPoint(player) ? "" + (from + 1) : owner.getText("log.bar")) + (hit ? "x" : "-") + (to != board.homePoint(player) ? "" + (to + 1) : owner.getText("log.out")));
        pendingMoves++;
    }

    public void logCantMove(int player)
    {
        appendLog(playerLabels[player] + " " + owner.getText("log.cant") + newline + newline);
    }

    public void logMovesStart(int player)
    {
        appendLog(playerLabels[player] + " " + owner.getText("log.moves") + " ");
    }

    public void logResignOffer(int player, int pips)
    {
        // Breaks off an open move line only once, even for repeated offers.
        if(!ellipsisShown && pendingMoves > 0)
        {
            appendLog(", ..." + newline);
            ellipsisShown = true;
        }
        appendLog(playerLabels[player] + " " + owner.getText("log.resign.ask") + " " + owner.getText("offerwin." + pips) + newline);
    }

    public void logResignAnswer(int player, int answer)
    {
        appendLog(playerLabels[player] + " " + owner.getText("log.resign.answer." + answer) + newline);
    }

    public void logDoubleOffer(int player)
    {
        // Pending moves are closed; otherwise the opponent of player is logged as unable to move.
        if(pendingMoves > 0)
            appendLog(moveEnd);
        else
            logCantMove(player != 0 ? 0 : 1);
        appendLog(playerLabels[player] + " " + owner.getText("log.double.ask") + newline);
        doubleOffered = true;
        pendingMoves = 0;
        ellipsisShown = false;
    }

    public void logDoubleAnswer(int player, int answer)
    {
        appendLog(playerLabels[player] + " " + owner.getText("log.double.answer." + answer) + newline);
    }

    public void logWin(int player, int multiplier, int cubeLevel, int whiteScore, int blackScore)
    {
        // An open move line is closed unless a resign offer already broke it off.
        if(pendingMoves > 0 && !ellipsisShown)
            appendLog(moveEnd);
        else
            appendLog(newline);
        ellipsisShown = false;
        appendLog(playerLabels[player] + " " + owner.getText("log.win1") + " ");
        int points = multiplier;
        // cubeLevel < 0 means no cube multiplier. multiplier selects the suffix and must be 1 to
        // 3. For multiplier 2 and cubeLevel 2 the line reads "4 * 2 = 8 (Gammon) points".
        if(cubeLevel >= 0)
        {
            points = multiplier * board.power(2, cubeLevel);
            appendLog(board.power(2, cubeLevel) + " * " + multiplier + " = ");
        }
        appendLog(points + gammonSuffixes[multiplier - 1] + " " + owner.getText(points > 1 ? "points" : "point") + owner.getText("log.win2") + newline + owner.getText("score") + " (" + owner.getText("log.W") + ":" + owner.getText("log.B") + ") = " + whiteScore + ":" + blackScore + "." + newline + owner.getText("log.sep") + newline + newline);
    }

    public void appendLog(String text)
    {
        logArea.appendText(text);
    }

    public boolean handleEvent(Event event)
    {
        // Closing the window goes through the board so it tracks log visibility.
        if(event.id == Event.WINDOW_DESTROY)
        {
            board.setLogVisible(false);
            return true;
        } else
        if(event.id == Event.ACTION_EVENT)
        {
            if(!(event.target instanceof Button))
                return false;
            if(event.target == clearButton)
            {
                // Selecting everything and replacing the selection with "" empties the area.
                logArea.selectAll();
                logArea.replaceRange("", logArea.getSelectionStart(), logArea.getSelectionEnd());
            } else
            if(event.target == closeButton)
            {
                // The board is told as well, so its record of log visibility matches the window.
                hide();
                board.setLogVisible(false);
            }
            return true;
        }
        return false;
    }

    public LogWindow(BackgammonBoard board, Backgammon owner)
    {
        this.board = board;
        this.owner = owner;
        // Names and labels come from separate lower- and upper-case keys.
        playerNames[0] = owner.getText("log.w");
        playerNames[1] = owner.getText("log.b");
        playerLabels[0] = owner.getText("log.W");
        playerLabels[1] = owner.getText("log.B");
        setTitle("Backgammon LogWindow");
        setFont(new Font(Font.SANS_SERIF, Font.PLAIN, 12));
        Panel panel = new Panel();
        clearButton = new Button(owner.getText("clear"));
        closeButton = new Button(owner.getText("close"));
        panel.add(clearButton);
        panel.add(closeButton);
        add("South", panel);
        logArea = new TextArea(20, 36);
        logArea.setEditable(false);
        add("Center", logArea);
        pack();
    }
}
