// Stand-in for the host program's class com.mathworks.mwswing.MJOptionPane: its option pane,
// here a plain JOptionPane.
package com.mathworks.mwswing;

import javax.swing.JOptionPane;

public class MJOptionPane extends JOptionPane {
}
