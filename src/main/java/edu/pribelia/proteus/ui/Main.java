/*
 * Shows a small Swing form with a label, a text pane and OK and Cancel buttons, and keeps a String
 * that mirrors the pane's contents. The constructor builds the components first, then stores the
 * given text and pushes it into the pane with setData. getData copies the pane back into the
 * String, and isModified reports whether the two differ. The main method wires the buttons and a
 * focus listener into a test frame, and $$$getRootComponent$$$ exposes the outer panel so callers
 * can embed the form elsewhere.
 */
package edu.pribelia.proteus.ui;

import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;
import com.intellij.uiDesigner.core.Spacer;

import java.awt.Dimension;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextPane;

public class Main {
    private JButton cancelButton;
    private JTextPane textPane1;
    private JButton okButton;


    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    /**
     * Holds the form's text apart from the pane; it changes only through setText, including when
     * getData copies the pane into it.
     */
    private String text;
    private JPanel panel1;
    private JPanel mainPanel;

    public Main(String text) {
        // Must run first: setData writes into textPane1, which stays null until this method
        // creates it.
        $$$setupUI$$$();
        setText(text);
        setData(this);
    }

    public static void main(String[] args) {
        final Main form = new Main("Hi this is a test");
        final JFrame frame = new JFrame("Test");
        frame.setContentPane(form.mainPanel);
        // Cancel disposes the frame; with DISPOSE_ON_CLOSE set below, closing the window does the
        // same.
        form.cancelButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                frame.dispose();
            }
        });

        form.okButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // Copies the pane into the stored text, then prints it.
                form.getData(form);
                System.out.println("OK - " + form.getText() );
            }
        });
        // Only logs focus changes to standard output; the stored text is not touched here.
        form.textPane1.addFocusListener(new FocusListener() {
            public void focusGained(FocusEvent e) {
                 System.out.println("Forcus gained");   
            }

            public void focusLost(FocusEvent e) {
              System.out.println("Focus lost");
            }
        });

        frame.pack();
        frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
        frame.setVisible(true);
    }

    public void setData(Main data) {
        textPane1.setText(data.getText());
    }

    public void getData(Main data) {
        data.setText(textPane1.getText());
    }

    /**
     * Compares the pane's current text with data's stored text and treats two nulls as equal; for
     * example, pane "abc" against stored "abc" gives false, and against null gives true.
     */
    public boolean isModified(Main data) {
        if (textPane1.getText() != null ? !textPane1.getText().equals(data.getText()) : data.getText() != null) return true;
        return false;
    }

    /**
     * Builds the form's components and layout.
     *
     * @noinspection ALL
     */
    private void $$$setupUI$$$() {
        mainPanel = new JPanel();
        // Outer grid of 3 rows by 5 columns with zero margins; each constraint below starts with
        // row, column, row span and column span.
        mainPanel.setLayout(new GridLayoutManager(3, 5, new Insets(0, 0, 0, 0), -1, -1, false, false));
        textPane1 = new JTextPane();
        textPane1.setEnabled(true);
        textPane1.setText("");
        // The text pane covers rows 0-1 and columns 1-4, fills its cells and can grow both ways
        // from a preferred size of 150 by 50.
        mainPanel.add(textPane1, new GridConstraints(0, 1, 2, 4, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, null, new Dimension(150, 50), null));
        final JLabel label1 = new JLabel();
        label1.setText("This is a text box");
        mainPanel.add(label1, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
        cancelButton = new JButton();
        cancelButton.setText("Cancel");
        mainPanel.add(cancelButton, new GridConstraints(2, 3, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
        final Spacer spacer1 = new Spacer();
        // Spacers below the label and at both ends of the button row take up the spare space
        // around the buttons.
        mainPanel.add(spacer1, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_VERTICAL, 1, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, null, null, null));
        final Spacer spacer2 = new Spacer();
        mainPanel.add(spacer2, new GridConstraints(2, 4, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, 1, null, null, null));
        panel1 = new JPanel();
        panel1.setLayout(new GridLayoutManager(1, 1, new Insets(0, 0, 0, 0), -1, -1, false, false));
        // OK sits inside its own one-cell panel in row 2, column 2, next to Cancel in column 3.
        mainPanel.add(panel1, new GridConstraints(2, 2, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null));
        okButton = new JButton();
        okButton.setText("OK");
        panel1.add(okButton, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
        final Spacer spacer3 = new Spacer();
        mainPanel.add(spacer3, new GridConstraints(2, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, 1, null, null, null));
    }

    /**
     * @noinspection ALL
     */
    public JComponent $$$getRootComponent$$$() {
        return mainPanel;
    }
}
