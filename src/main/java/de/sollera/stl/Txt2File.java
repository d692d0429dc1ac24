/*
 * Writes a string or byte array to a file, asking through a small Swing window before replacing an
 * existing file. The constructor stores the content and file name and calls write at once. If the
 * file is absent, the content is written directly. Otherwise the Overwrite button writes it later
 * in actionPerformed, and Keep closes the window without writing. Write errors are printed rather
 * than thrown.
 */
package de.sollera.stl;

import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class Txt2File implements ActionListener
{
 private JFrame  fram;
 private String actionCmd;
 private String[] choices;
 private String logtxt;
 private byte[] logbin;
 private String fname;
 /**
  * False makes writeTxt replace existing content instead of appending.
  */
 private static boolean PRINT_APPEND=false;

 public Txt2File (byte[] output, String currApp, String delfile)
 {logbin = output;
  fname = delfile;
  write (currApp);
 }
 public Txt2File (String output, String currApp, String delfile)
 {logtxt = output;
  fname = delfile;
  write (currApp);
 }
 protected void write (String currApp)
 { choices = new String[2];
   choices[0] = new String("overBut");
   choices[1] = new String("keepBut");
   // For an existing file nothing is written here; the window only registers this object as
   // listener on both buttons.
   if ((new File(fname)).exists())
  { actionCmd="";
    fram = new JFrame(currApp+" Overwrite Confirmation ");
    fram.setLayout(new GridLayout(2,1));
    JLabel confTxt = new JLabel(fname+" exists. Overwrite?");
    JButton overBut = new JButton("Overwrite");
    overBut.setActionCommand(choices[0]);
    overBut.addActionListener(this);
    overBut.setToolTipText("Replace the file with the current results.");
    overBut.setMnemonic(KeyEvent.VK_O);  
    JButton keepBut = new JButton("Keep");  
    keepBut.setActionCommand(choices[1]);
    keepBut.addActionListener(this);
    keepBut.setToolTipText("Keep (do not touch) the file.");
    keepBut.setMnemonic(KeyEvent.VK_K);
    Dimension mDim = new Dimension(50,50);
    JPanel contPan = new JPanel();
    contPan.setMinimumSize (mDim);
    contPan.add (overBut);
    contPan.add (keepBut);
    fram.add(confTxt);
    fram.add(contPan);
    fram.pack();
    fram.setVisible (true);
    fram.update (fram.getGraphics());
   }
   else
   {try {if (null != logtxt) writeTxt (logtxt, fname);
         else if (null != logbin) writeBin (logbin, fname);
        } 
    catch (Exception excp) {System.out.println (excp.toString());}
   }
 }
 public void actionPerformed (ActionEvent e)
 { actionCmd = e.getActionCommand();
   // The command is compared with the same choices strings that were passed to setActionCommand.
   if (actionCmd == choices[0])
     try {if (null != logtxt) writeTxt (logtxt, fname);
          else if (null != logbin) writeBin (logbin, fname);
         }
     catch (Exception except) {System.out.println (except.toString());}
   // Either button closes the window; any other command leaves it open.
   if (actionCmd ==  choices[0] || actionCmd == choices[1])
     fram.dispose();
 }
 public static void writeTxt (String logtxt, String filename)
   throws IOException
  { if (0 < filename.length() && 0 < logtxt.length())
    {FileWriter logstream = new FileWriter(filename,PRINT_APPEND);
     BufferedWriter fin = new BufferedWriter(logstream);
     try {fin.write (logtxt);}
     finally
     {fin.close();
      logstream.close();
     }
    }
  }
  public static void writeBin (byte[] output, String filename)
  { if (0 < filename.length())
    { try
      { FileOutputStream fileO = new FileOutputStream(filename);
        try {fileO.write (output);}
        finally {fileO.close();}
      }
      catch (Exception e)
      {System.out.println (e.toString());}
    }
  }
}
