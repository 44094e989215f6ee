/*
 * Creates the main window and shows it on the Swing event thread, where Swing components belong.
 */
package main;

import javax.swing.SwingUtilities;

import gui.MainWindow;

/**
 * Starts the Script Tool
 */
public class Main
{
    public static void main(String[] args)
    {
        SwingUtilities.invokeLater(() -> new MainWindow().Show());
    }
}
