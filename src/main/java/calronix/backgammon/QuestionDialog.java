/*
 * Shows a yes/no question built by showQuestion and passes the first button press to the board's
 * handleDialogAnswer.
 */
package calronix.backgammon;

import java.awt.Button;
import java.awt.Dialog;
import java.awt.Event;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Label;
import java.awt.Panel;

/**
 * Non-modal yes/no dialog that reports to the board with questionType, 1 for yes and 0 for no.
 */
public class QuestionDialog extends Dialog
{
    public BackgammonBoard board;
    public Button yesButton;
    public Button noButton;
    public int questionType;
    /**
     * Set on the first button press; later presses are ignored, so the board gets at most one
     * answer per dialog.
     */
    public boolean answered = false;

    /**
     * Must run before any answer: it stores board and questionType and creates the buttons
     * handleEvent compares against.
     */
    public void showQuestion(BackgammonBoard board, Backgammon game, String question, int questionType)
    {
        this.board = board;
        this.questionType = questionType;
        setFont(new Font(Font.SANS_SERIF, Font.PLAIN, 12));
        Panel panel = new Panel();
        Label label = new Label("  " + question);
        yesButton = new Button(game.getText("yes"));
        noButton = new Button(game.getText("no"));
        add("North", label);
        panel.add(yesButton);
        panel.add(noButton);
        add("Center", panel);
        pack();
        show();
    }

    public boolean handleEvent(Event event)
    {
        if(event.id == Event.WINDOW_DESTROY)
        {
            // A window-close request is consumed without answering or hiding the dialog.
            return true;
        }
        if(event.id == Event.ACTION_EVENT)
        {
            if(!(event.target instanceof Button) || answered)
                return false;
            answered = true;
            if(event.target == yesButton)
                board.handleDialogAnswer(questionType, 1);
            else
            if(event.target == noButton)
                board.handleDialogAnswer(questionType, 0);
            // Hidden after answering; answered stays true, so this object will not answer again.
            hide();
            return true;
        }
        return false;
    }

    public QuestionDialog(Frame frame)
    {
        super(frame, "Request", false);
    }
}
