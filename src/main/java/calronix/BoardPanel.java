package calronix;

import java.awt.Color;
import java.awt.Event;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.Panel;

// The game board

public class BoardPanel extends Panel
{
	// Get an image of a game piece

	public Image getMarkImage(int which)
	{
		// Only indexes 0 and 1 exist; anything else yields null.
		if(which < 0 || which > 1) return (null);
		return (markImages[which]);
	}

	// Reset all markers

	private void resetCells()
	{
		for(int i=0; i<cells.length; i++)
		{
			for(int j=0; j<cells[i].length; j++)
			{
				cells[i][j].reset();
			}
		}
	}

	// Check if the board is full

	public boolean isFull()
	{
		int markCount = 0;
		int i = 0;
		int j = 0;

		for(i=0; i<cells.length; i++)
			for(j=0; j<cells[i].length; j++)
				if(cells[i][j].hasPiece()) markCount++;

		// After the loops, i is the row count and j the last row's length, so i*j is 9 here. A
		// full board also marks the game finished.
		if(markCount >= (i*j))
		{
			finished = true;
			return(true);
		}

		return(false);
	}

	// Check if there are any three pieces in a line.  Return an
	// an array containing coordinates of them if so.

	public int [][] findWinningLine()
	{
		int [][] coords;

		// Check rows

		for(int i=0; i<3; i++)
		{
			// -1 is an empty cell, and three equal non-empty cells win. Coordinates come back as
			// {row, column}.
			if (cells[i][0].getPiece() == cells[i][1].getPiece()
				&& cells[i][1].getPiece() == cells[i][2].getPiece()
				&& cells[i][0].getPiece() != -1
			)
			{
				coords = new int [][]{ {i, 0}, {i, 1}, {i,2}};
				finished = true;
				return(coords);
			}
		}

		// Check columns

		for(int i=0; i<3; i++)
		{
			if (cells[0][i].getPiece() == cells[1][i].getPiece()
				&& cells[1][i].getPiece() == cells[2][i].getPiece()
				&& cells[0][i].getPiece() != -1
			)
			{
				coords = new int [][]{ {0,i},{1,i},{2,i}};
				finished = true;
				return(coords);
			}
		}

		// Two diagonals

		if (cells[0][0].getPiece() == cells[1][1].getPiece()
			&& cells[1][1].getPiece() == cells[2][2].getPiece()
			&& cells[0][0].getPiece() != -1
		)
		{
			coords = new int [][]{ {0,0}, {1,1}, {2,2}};
			finished = true;
			return(coords);
		}

		if (cells[0][2].getPiece() == cells[1][1].getPiece()
			&& cells[1][1].getPiece() == cells[2][0].getPiece()
			&& cells[0][2].getPiece() != -1
		)
		{
			coords = new int [][]{ {0,2}, {1,1}, {2,0}};
			finished = true;
			return(coords);
		}

		// No winner...

		return(null);
	}

	// Place a game piece

	public void placeMark(int x, int y)
	{
		// x is the column and y the row. The cell gets the piece value other than currentPlayer.
		if(currentPlayer == 0)
			cells[y][x].setPiece(1);
		else
			cells[y][x].setPiece(0);
		
	}

	public void highlightCells(int coords[][])
	{
		for(int i=0; i<coords.length; i++)
		{
			// Pairs are {row, column}, as findWinningLine returns them.
			cells[coords[i][0]][coords[i][1]].highlight();
		}		
	}

	// Set the user whose turn it is

	public void setCurrentPlayer(int p)
	{
		currentPlayer = p;
	}

	// Get the user whose turn it is

	public int getCurrentPlayer()
	{
		return(currentPlayer);
	}

	// Handle events

	public boolean handleEvent(Event e)
	{
		if (e.id != Event.MOUSE_UP) return(false);

		for(int i=0; i<cells.length; i++)
		{
			for(int j=0; j<cells[i].length; j++)
			{
				if(e.target == cells[i][j])
				{
					if(finished)
					{
						// Once finished, a click on any cell starts a new game and plays that cell
						// as the first move.
						restart();
						game.startGame();
						cells[i][j].setPiece(currentPlayer);
						// makeMove takes the column first, matching placeMark(x, y).
						game.makeMove(j, i);
						return(true);
					}
					else if(cells[i][j].hasPiece() || !game.isWaiting())
						return(false);
					else
					{
						cells[i][j].setPiece(currentPlayer);
						game.makeMove(j, i);
						return(true);
					}
				}
			}
		}

		return false;
	}

	// Constructor

	public BoardPanel(TicTacToe g)
	{
		game = g;
		// Starting as finished makes the first click start a game. currentPlayer stays -1 until
		// setCurrentPlayer.
		finished = true;
		currentPlayer = -1;

		setLayout(new GridLayout(3,3,0,0));
		setBackground(Color.black);

		cells = new Square[3][3];
		for(int i=0; i<cells.length; i++)
		{
			for(int j=0; j<cells[i].length; j++)
			{
				cells[i][j] = new Square(this);
				// GridLayout fills row by row, so cells[i][j] is row i, column j on screen.
				add(cells[i][j]);
			}
		}
	}

	// Set the game piece images

	public void setMarkImages(Image images[])
	{
		markImages = images;
	}

	// Clear game state

	public void restart()
	{
		resetCells();
		finished = false;
	}

	// References to game objects

	public Image markImages[];

	public TicTacToe game;

	// State tracking

	public int currentPlayer;
	public boolean finished;

	// Array of game cell areas

	public Square cells[][];
}
